package com.biz.aoao.mysql.mysqlbinlogsync.listener;

import com.biz.aoao.mysql.mysqlbinlogsync.MySqlBinLogSyncConstants;
import com.biz.aoao.mysql.mysqlbinlogsync.extra.IBinlogSyncInfoSetting;
import com.github.shyiko.mysql.binlog.BinaryLogClient;
import com.github.shyiko.mysql.binlog.event.DeleteRowsEventData;
import com.github.shyiko.mysql.binlog.event.Event;
import com.github.shyiko.mysql.binlog.event.EventHeaderV4;
import com.github.shyiko.mysql.binlog.event.EventType;
import com.github.shyiko.mysql.binlog.event.RotateEventData;
import com.github.shyiko.mysql.binlog.event.TableMapEventData;
import com.github.shyiko.mysql.binlog.event.UpdateRowsEventData;
import com.github.shyiko.mysql.binlog.event.WriteRowsEventData;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 自定义监听事件
 */
@Component
public class CustomerEventListener implements BinaryLogClient.EventListener {

    private static final Logger log =LoggerFactory.getLogger(CustomerEventListener.class);

    @Autowired
    private IBinlogSyncInfoSetting iBinlogSyncInfoSetting;

    @Override
    public void onEvent(Event event) {
        EventHeaderV4 header =event.getHeader();
        if(header==null){
            return;
        }
        EventType eventType=header.getEventType();
        String tableInfo =null;
        String binlogFileName=null;
        // Defaults to the header's next position. Only ROTATE overrides it and sets
        // binlogFileName, so binlogFileName stays null for every other event type.
        Long logPos=header.getNextPosition();
        Long eventLength=header.getEventLength();
        Long serverId=header.getServerId();
        Map<Long, String> tableIds = MySqlBinLogSyncConstants.TABLE_NAME_ID_MAPPING.computeIfAbsent(serverId, k -> new HashMap<>());
        // A TABLE_MAP event must come before the row events that use its table id. Only tables
        // listed in TABLE_INFO_MAPPING get an id mapping, so row events for any other table stop
        // at the null checks below. Ids start again when the server restarts, so a TABLE_MAP of
        // any other table drops what its id mapped before.
        switch (eventType){
            case ROTATE:
                RotateEventData rotateEventData = event.getData();
                binlogFileName=rotateEventData.getBinlogFilename();
                logPos=rotateEventData.getBinlogPosition();
                break;
            case TABLE_MAP: {
                TableMapEventData data = event.getData();
                // Key format is "database.table", e.g. "test.demo_table".
                tableInfo = data.getDatabase().concat(MySqlBinLogSyncConstants.DATEBASE_TABLE_FLEX).concat(data.getTable());
                if (MySqlBinLogSyncConstants.TABLE_INFO_MAPPING.containsKey(tableInfo)) {
                    tableIds.put(data.getTableId(), tableInfo);
                } else {
                    tableIds.remove(data.getTableId());
                }
            }
            break;
            case UPDATE_ROWS:
            case EXT_UPDATE_ROWS: {
                UpdateRowsEventData updateRowsEventData = event.getData();
                tableInfo = tableIds.get(updateRowsEventData.getTableId());
                // Returning here skips recordingBinLogPositon, so no position is recorded for this
                // event.
                if (tableInfo == null) {
                    return;
                }
                MySqlBinLogSyncConstants.TABLE_INFO_MAPPING.get(tableInfo).invokeUpdate(updateRowsEventData.getRows());
            }
            break;
            case WRITE_ROWS:
            case EXT_WRITE_ROWS: {
                WriteRowsEventData writeRowsEventData = event.getData();
                tableInfo = tableIds.get(writeRowsEventData.getTableId());
                if (tableInfo == null) {
                    return;
                }
                MySqlBinLogSyncConstants.TABLE_INFO_MAPPING.get(tableInfo).invokeInsert(writeRowsEventData.getRows());
            }
            break;
            case DELETE_ROWS:
            case EXT_DELETE_ROWS: {
                DeleteRowsEventData deleteRowsEventData = event.getData();
                tableInfo = tableIds.get(deleteRowsEventData.getTableId());
                if (tableInfo == null) {
                    return;
                }
                MySqlBinLogSyncConstants.TABLE_INFO_MAPPING.get(tableInfo).invokeDelete(deleteRowsEventData.getRows());
            }
            break;
            default:
            break;
        }
        // Reached for every event type, including default, unless one of the row cases returned
        // early. A next position of 0 (the format description the server sends when reading
        // starts) is no position to resume from and is not recorded.
        if (logPos == 0) {
            return;
        }
        // Nor is the next position of a TABLE_MAP or a watched row event: the row events after it
        // would come without the TABLE_MAP that maps their table id. The saved position stays
        // before the TABLE_MAP, so a restart may hand rows on again, but loses none.
        if (tableInfo == null) {
            iBinlogSyncInfoSetting.recordingBinLogPositon(serverId,binlogFileName,eventLength,logPos,eventType);
        } else if (eventType != EventType.TABLE_MAP) {
            // A row case that gets here has handed its rows to the listener of tableInfo.
            MySqlBinLogSyncConstants.TABLE_INFO_MAPPING.get(tableInfo).getListener()
                    .onPosition(iBinlogSyncInfoSetting.getBinLogFileName(serverId), logPos);
        }
    }
}
