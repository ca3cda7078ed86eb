/*
 * Records binlog progress in Redis, one hash per server id whose fields are binlog file names and
 * whose values are positions, and keeps the latest file name per server in a static in-memory map
 * so later calls may omit it. At startup getCurrentBinLogPositonInfo reads the hash back and
 * returns the greatest file name with its stored position. Older files stay in the hash, which is
 * why the read picks the greatest name.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.extra;

import com.biz.aoao.mysql.mysqlbinlogsync.config.BinLogPositionInfo;
import com.github.shyiko.mysql.binlog.event.EventType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ConsoleSyncInfoSetting implements IBinlogSyncInfoSetting
{
    private static final Logger log = LoggerFactory.getLogger( ConsoleSyncInfoSetting.class );


    /**
     * server id - the last file name seen from that server.
     */
    private static final Map<Long, String>      BINLONG_FILE   = new ConcurrentHashMap<>();
    /**
     * Uses the Redis template bean named strRedisTemplate; how keys and values are serialized
     * depends on that bean's configuration.
     */
    @Autowired
    @Qualifier("strRedisTemplate")
    private              RedisTemplate          redisTemplate;

    @Override
    public void recordingBinLogPositon(Long serverId,String fileName, Long eventLength, Long position, EventType eventType)
    {
        // Event length and event type are ignored here; only file and position are stored.
        recordingBinLogPositon( serverId,fileName, position );
    }

    @Override
    public void recordingBinLogPositon(Long serverId,String fileName, Long position)
    {
        // A null or empty file name reuses the last file recorded for this server.
        if (!StringUtils.isEmpty( fileName ))
        {
            BINLONG_FILE.put( serverId, fileName );
        }
        // Until a file name has been recorded for this server, the hash field written here is
        // null.
        redisTemplate.opsForHash().put( String.valueOf( serverId ), BINLONG_FILE.get( serverId ), position );
    }

    @Override
    public String getBinLogFileName(Long serverId)
    {
        // Reflects only what this process has recorded since it started, not what Redis holds.
        return BINLONG_FILE.get( serverId );
    }

    @Override
    public BinLogPositionInfo getCurrentBinLogPositonInfo(Long serverId)
    {
        // The unchecked cast to Map<String, Long> assumes the template deserializes fields as
        // strings and values as longs.
        Map<String, Long> entries = redisTemplate.opsForHash().entries( String.valueOf( serverId ) );
        if (entries != null && entries.size() > 0)
        {
            BinLogPositionInfo returnValue = new BinLogPositionInfo();
            returnValue.setServerId(String.valueOf(serverId));
            // pick the lexicographically greatest binlog file name
            String fileName = null;
            for (Map.Entry<String, Long> e : entries.entrySet())
            {
                if (fileName == null)
                {
                    fileName = e.getKey();
                }
                else
                {
                    // Plain string order: binlog.000010 beats binlog.000009, which holds only
                    // while the numeric suffixes have equal width.
                    if (fileName.compareTo( e.getKey() ) < 0)
                    {
                        fileName = e.getKey();
                    }
                }
            }
            returnValue.setFileName( fileName );
            returnValue.setPositon( entries.get( fileName ) );
            log.info( "系统启动,读取到Redis缓存日志位置，设置bin-log file={},positon={}", fileName, returnValue.getPositon() );
            return returnValue;
        }
        // Null means no hash exists for this server, or it has no fields.
        return null;
    }
}
