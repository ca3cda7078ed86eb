/*
 * Binds the host list under the mysql.binlog property prefix and finds one host by server id.
 * Before returning that host, it replaces the configured binlog file name and position with the
 * position from the console sync setting, if that setting has one. A lookup then starts from that
 * stored point rather than from the configured one.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.config;

import com.biz.aoao.mysql.mysqlbinlogsync.extra.ConsoleSyncInfoSetting;

import java.util.List;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "mysql.binlog")
public class MySqlHostLists {

    private List<MySqlHost> hosts;

    @Autowired
    private ConsoleSyncInfoSetting consoleSyncInfoSetting;


    /**
     * Returns null for a null id or when no host matches. The returned object is the element of
     * the bound list, so the position update changes that shared entry for later callers.
     */
    public MySqlHost getMysqlHostByServerId(Long serverid) {

        if (serverid == null) {
            return null;
        }


        // If several hosts share a server id, findAny does not promise which one is returned.
        MySqlHost mySqlHost = hosts.stream().filter(o -> serverid.equals(o.getServerid())).findAny().orElse(null);

        if (mySqlHost != null) {

            BinLogPositionInfo currentBinLogPositonInfo = consoleSyncInfoSetting.getCurrentBinLogPositonInfo(serverid);

            if (currentBinLogPositonInfo != null) {
                mySqlHost.setFilename(currentBinLogPositonInfo.getFileName());
                mySqlHost.setPosition(currentBinLogPositonInfo.getPositon());
            }

        }


        return mySqlHost;
    }
}
