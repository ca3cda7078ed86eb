/*
 * Contract for saving and restoring each server's binlog file and position; the longer recording
 * overload also carries the event length and event type.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.extra;

import com.biz.aoao.mysql.mysqlbinlogsync.config.BinLogPositionInfo;
import com.github.shyiko.mysql.binlog.event.EventType;

public interface IBinlogSyncInfoSetting
{

    void recordingBinLogPositon(Long serverId,String fileName, Long eventLength, Long position, EventType eventType);

    void recordingBinLogPositon(Long serverId,String fileName, Long position);


    /**
     * Gives the file and position to resume from; ConsoleSyncInfoSetting returns null when nothing
     * is stored.
     */
    BinLogPositionInfo getCurrentBinLogPositonInfo(Long serverId);

    /**
     * The binlog file that the server's positions are being recorded under.
     */
    String getBinLogFileName(Long serverId);
}
