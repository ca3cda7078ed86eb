/*
 * Once Spring has created all singletons, collects every IMysqlDataListener bean, wraps each in
 * MysqlDataListenerData to read its annotation, and groups them by server id. For each server id
 * that MySqlHostLists resolves to a host, it first fills the shared static TABLE_INFO_MAPPING with
 * column metadata, then starts one thread that opens a binlog client to that host and sends its
 * events to the single shared CustomerEventListener. The context must be set by
 * setApplicationContext before afterSingletonsInstantiated runs, which the Spring bean lifecycle
 * ensures. Server ids with no configured host are skipped without a log entry.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.core;

import com.biz.aoao.mysql.mysqlbinlogsync.MySqlBinLogSyncConstants;
import com.biz.aoao.mysql.mysqlbinlogsync.config.MySqlHost;
import com.biz.aoao.mysql.mysqlbinlogsync.config.MySqlHostLists;
import com.biz.aoao.mysql.mysqlbinlogsync.config.TalbeConfigInfo;
import com.biz.aoao.mysql.mysqlbinlogsync.extra.DbUtils;
import com.biz.aoao.mysql.mysqlbinlogsync.listener.CustomerEventListener;
import com.biz.aoao.mysql.mysqlbinlogsync.listener.IMysqlDataListener;
import com.github.shyiko.mysql.binlog.BinaryLogClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class BinLogProcessor implements SmartInitializingSingleton, ApplicationContextAware
{

    private static final Logger log = LoggerFactory.getLogger( BinLogProcessor.class );

    private ApplicationContext context;

    @Autowired
    private MySqlHostLists mySqlHostLists;

    @Autowired
    private CustomerEventListener customerEventListener;


    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException
    {
        this.context = context;
    }

    @Override
    public void afterSingletonsInstantiated()
    {
        // With no listener beans this map is empty, the grouping below is empty too, and no client
        // is started.
        Map<String, IMysqlDataListener> mysqlDateListeners = context.getBeansOfType( IMysqlDataListener.class );
        // Building MysqlDataListenerData throws for a listener without the MysqlSyncListener
        // annotation, so one unannotated listener stops the whole startup callback.
        Map<Long, List<MysqlDataListenerData>> listenerMaps = mysqlDateListeners.values().stream()
                .map( MysqlDataListenerData::new )
                .collect( Collectors.groupingBy( MysqlDataListenerData::getServerid ) );
        if (listenerMaps != null && listenerMaps.size() > 0)
        {
            listenerMaps.forEach( ( k, v ) ->
            {
                MySqlHost mysqlHost = mySqlHostLists.getMysqlHostByServerId( k );
                if (mysqlHost != null)
                {
                    // Table metadata is registered before the thread starts, so the mapping for
                    // this server's tables exists before its first event can arrive.
                    initTableInfo( v, mysqlHost );
                    // Each host gets its own thread because BinaryLogClient.connect() blocks in
                    // the calling thread for as long as the connection streams events.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            final BinaryLogClient client = new BinaryLogClient( mysqlHost.getHost(),
                                    mysqlHost.getPort(), mysqlHost.getUsername(), mysqlHost.getPassword() );
                            // When neither file name nor position is configured, the client starts
                            // from the library's default, the server's current binlog position.
                            if (mysqlHost.getFilename() != null && !"".equals( mysqlHost.getFilename() ))
                            {
                                client.setBinlogFilename( mysqlHost.getFilename() );
                            }
                            if (mysqlHost.getPosition() != null)
                            {
                                client.setBinlogPosition( mysqlHost.getPosition() );
                            }
                            client.registerEventListener( customerEventListener );
                            try
                            {
                                client.connect();
                            }
                            catch (IOException e)
                            {
                                // A connection failure is only logged and the thread ends; there
                                // is no retry.
                                log.error( "启动MysqlBinLog监听出错", e );
                            }
                        }

                    }.start();
                }
            } );
        }
    }

    /**
     * Stores one TalbeConfigInfo per listener under the key database + DATEBASE_TABLE_FLEX +
     * table; the key has no server id, so the same database and table on two servers, or two
     * listeners on one table, share one entry and the last write wins.
     */
    private void initTableInfo(List<MysqlDataListenerData> datas, MySqlHost mysqlHost)
    {
        if (CollectionUtils.isEmpty( datas ))
        {
            return;
        }
        datas.forEach( data -> {
            // Column names come from a query against this host through DbUtils, run on the startup
            // thread before any binlog thread exists.
            String[] columns = DbUtils.getColumns( mysqlHost, data.getDatabase(), data.getTable() );
            String key = data.getDatabase() + MySqlBinLogSyncConstants.DATEBASE_TABLE_FLEX + data.getTable();
            TalbeConfigInfo talbeConfigInfo = new TalbeConfigInfo<>();
            talbeConfigInfo.setColumns( columns );
            talbeConfigInfo.setDatabase( data.getDatabase() );
            talbeConfigInfo.setTableName( data.getTable() );
            talbeConfigInfo.setEntityClass( data.getEntityClass() );
            talbeConfigInfo.setListener( data.getListener() );
            talbeConfigInfo.setServerid( data.getServerid() );
            MySqlBinLogSyncConstants.TABLE_INFO_MAPPING.put( key, talbeConfigInfo );
        } );
    }


}
