package com.biz.aoao.mysql.mysqlbinlogsync;

import static com.biz.aoao.mysql.mysqlbinlogsync.Servers.waitFor;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

import com.biz.aoao.mysql.mysqlbinlogsync.annotation.MysqlSyncListener;
import com.biz.aoao.mysql.mysqlbinlogsync.config.MySqlHost;
import com.biz.aoao.mysql.mysqlbinlogsync.config.MySqlHostLists;
import com.biz.aoao.mysql.mysqlbinlogsync.listener.IMysqlDataListener;
import com.biz.aoao.mysql.mysqlbinlogsync.test.TestDataListner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * The service as it runs, against the MariaDB and Redis of servers.sh, with the demo listeners.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class BinlogSyncTest {

    /**
     * Found by the service's component scan; mysql.binlog.hosts lists no server 9.
     */
    @MysqlSyncListener(serverid = "9", database = "test", table = "nohost")
    static class NoHostListener extends TestDataListner {
    }

    @Autowired
    private MySqlHostLists mySqlHostLists;

    @Autowired
    @Qualifier("strRedisTemplate")
    private RedisTemplate<Object, Object> redisTemplate;

    @Test
    void startsWithTheDemoListenersAndConnects(CapturedOutput output) throws Exception {
        assertThat(MySqlBinLogSyncConstants.TABLE_INFO_MAPPING.get("test.demo_table").getColumns())
                .containsExactly("id", "name", "create_time");
        assertThat(MySqlBinLogSyncConstants.TABLE_INFO_MAPPING.get("basemdm.test").getColumns())
                .containsExactly("id", "name", "create_time");
        assertThat(MySqlBinLogSyncConstants.TABLE_INFO_MAPPING).doesNotContainKey("test.nohost");
        waitFor(output::getAll, "Connected to 127\\.0\\.0\\.1:3306 at mysql-bin\\.");
    }

    @Test
    void listenerWithoutTheAnnotationStopsStartup() {
        assertThatThrownBy(() -> new SpringApplicationBuilder(MysqlBinlogSyncApplication.class)
                .initializers(context -> context.getBeanFactory().registerSingleton("plain", mock(IMysqlDataListener.class)))
                .run())
                .hasMessageContaining("必须加上MysqlSyncListener注解");
    }

    @Test
    void savedPositionOfTheGreatestFileReplacesTheConfiguredOne() {
        MySqlHost host = new MySqlHost();
        host.setServerid(99L);
        host.setFilename("mysql-bin.000001");
        host.setPosition(4L);
        mySqlHostLists.getHosts().add(host);
        redisTemplate.opsForHash().put("99", "mysql-bin.000010", 120L);
        redisTemplate.opsForHash().put("99", "mysql-bin.000009", 900L);
        try {
            MySqlHost resumed = mySqlHostLists.getMysqlHostByServerId(99L);
            assertThat(resumed.getFilename()).isEqualTo("mysql-bin.000010");
            assertThat(resumed.getPosition()).isEqualTo(120L);
        } finally {
            mySqlHostLists.getHosts().remove(host);
            redisTemplate.delete("99");
        }
    }
}
