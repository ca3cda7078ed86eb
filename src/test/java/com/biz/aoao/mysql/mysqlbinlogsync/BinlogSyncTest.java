/*
 * Runs the whole Spring Boot service against live MariaDB and Redis and captures console output.
 * Most tests run SQL and then poll that output until the demo listeners log the expected JSON. The
 * other tests call CustomerEventListener directly with hand-built events. They also read or seed
 * the Redis hash where positions are kept: the key is the server id, the field is the binlog file
 * name and the value is the position. Beans and Redis keys are shared across tests, so each test
 * that changes them restores them in a finally block.
 */
package com.biz.aoao.mysql.mysqlbinlogsync;

import static com.biz.aoao.mysql.mysqlbinlogsync.Servers.query;
import static com.biz.aoao.mysql.mysqlbinlogsync.Servers.sql;
import static com.biz.aoao.mysql.mysqlbinlogsync.Servers.waitFor;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;
import static org.mockito.Mockito.mock;

import com.biz.aoao.mysql.mysqlbinlogsync.annotation.MysqlSyncListener;
import com.biz.aoao.mysql.mysqlbinlogsync.config.MySqlHost;
import com.biz.aoao.mysql.mysqlbinlogsync.config.MySqlHostLists;
import com.biz.aoao.mysql.mysqlbinlogsync.extra.ConsoleSyncInfoSetting;
import com.biz.aoao.mysql.mysqlbinlogsync.listener.CustomerEventListener;
import com.biz.aoao.mysql.mysqlbinlogsync.listener.IMysqlDataListener;
import com.biz.aoao.mysql.mysqlbinlogsync.test.TestDataListner;
import com.github.shyiko.mysql.binlog.event.Event;
import com.github.shyiko.mysql.binlog.event.EventData;
import com.github.shyiko.mysql.binlog.event.EventHeaderV4;
import com.github.shyiko.mysql.binlog.event.EventType;
import com.github.shyiko.mysql.binlog.event.RotateEventData;
import com.github.shyiko.mysql.binlog.event.TableMapEventData;
import com.github.shyiko.mysql.binlog.event.WriteRowsEventData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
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
    private ConsoleSyncInfoSetting consoleSyncInfoSetting;

    @Autowired
    private CustomerEventListener customerEventListener;

    /**
     * Reads the position hash the service writes, for example key "99", field "mysql-bin.000010",
     * value 120.
     */
    @Autowired
    @Qualifier("strRedisTemplate")
    private RedisTemplate<Object, Object> redisTemplate;

    /**
     * This is an instance field, so each test instance gets a fresh unique marker. That way log
     * lines from other tests or earlier runs cannot satisfy a waitFor.
     */
    private final String name = "row-" + System.nanoTime();

    /**
     * This is static so it outlives the per-test instances: only the first test pays the wait for
     * the connect line.
     */
    private static boolean connected;

    /**
     * Rows changed before the client of server 1 connects are not in its stream. Its line is in the first test's output.
     */
    @BeforeEach
    void connected(CapturedOutput output) throws Exception {
        if (!connected) {
            // waitFor polls every 100 ms for up to 30 s and then fails the assertion if the line
            // never appeared.
            waitFor(output::getAll, "Connected to 127\\.0\\.0\\.1:3306");
            connected = true;
        }
    }

    @Test
    void startsWithTheDemoListenersAndConnects() throws Exception {
        // The mapping is keyed "database.table", and its columns come from information_schema in
        // table order.
        assertThat(MySqlBinLogSyncConstants.TABLE_INFO_MAPPING.get("test.demo_table").getColumns())
                .containsExactly("id", "name", "create_time");
        assertThat(MySqlBinLogSyncConstants.TABLE_INFO_MAPPING.get("basemdm.test").getColumns())
                .containsExactly("id", "name", "create_time");
        // The server 9 listener was scanned, but no host 9 is configured, so its table never gets
        // an entry.
        assertThat(MySqlBinLogSyncConstants.TABLE_INFO_MAPPING).doesNotContainKey("test.nohost");
        // GROUP_CONCAT folds every process's command into one string, so the single-value query
        // can show whether a "Binlog Dump" session exists.
        waitFor(() -> query("SELECT GROUP_CONCAT(COMMAND) FROM information_schema.PROCESSLIST"), "Binlog Dump");
    }

    @Test
    void listenerWithoutTheAnnotationStopsStartup() {
        // A listener bean without the annotation is registered before refresh, and startup must
        // fail with the annotation-required message.
        assertThatThrownBy(() -> new SpringApplicationBuilder(MysqlBinlogSyncApplication.class)
                .initializers(context -> context.getBeanFactory().registerSingleton("plain", mock(IMysqlDataListener.class)))
                .run())
                .hasMessageContaining("必须加上MysqlSyncListener注解");
    }

    @Test
    void savedPositionOfTheGreatestFileReplacesTheConfiguredOne() {
        // Configured start is file 000001 at position 4 for a server id no other test uses.
        MySqlHost host = new MySqlHost();
        host.setServerid(99L);
        host.setFilename("mysql-bin.000001");
        host.setPosition(4L);
        mySqlHostLists.getHosts().add(host);
        redisTemplate.opsForHash().put("99", "mysql-bin.000010", 120L);
        // Two saved entries for server 99: the entry with the greater file name, 000010, must win
        // even though 000009 holds the larger position, 900.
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

    @Test
    void insertedRowsReachTheirTablesListener(CapturedOutput output) throws Exception {
        // Three rows in two statements, and each row must arrive as its own onInsert call.
        sql("INSERT INTO test.demo_table(name, create_time) VALUES ('" + name + "a', NOW()), ('" + name + "b', NOW())",
                "INSERT INTO basemdm.test(name, create_time) VALUES ('" + name + "c', NOW())");
        // " +" allows for padding in the logger column. Fields appear as createTime, id, name, and
        // the listener is chosen by the row's table.
        waitFor(output::getAll, "TestDataListner +: onInsert info:from=\\{\"createTime\":\\d+,\"id\":\\d+,\"name\":\"" + name + "a\"}");
        waitFor(output::getAll, "TestDataListner +: onInsert info:from=\\{\"createTime\":\\d+,\"id\":\\d+,\"name\":\"" + name + "b\"}");
        waitFor(output::getAll, "TestBeanListner +: onInsert info:from=\\{\"createTime\":\\d+,\"id\":\\d+,\"name\":\"" + name + "c\"}");
    }

    @Test
    void updateReachesTheListenerWithOldRowFirst(CapturedOutput output) throws Exception {
        sql("INSERT INTO test.demo_table(name) VALUES ('" + name + "')",
                "UPDATE test.demo_table SET name = '" + name + "new' WHERE name = '" + name + "'");
        // create_time stays null, and null fields are absent from the logged JSON. The old row is
        // printed as from and the new row as to.
        waitFor(output::getAll, "onUpdate info:from=\\{\"id\":\\d+,\"name\":\"" + name + "\"},to=\\{\"id\":\\d+,\"name\":\"" + name + "new\"}");
    }

    @Test
    void deleteReachesTheListener(CapturedOutput output) throws Exception {
        sql("INSERT INTO test.demo_table(name) VALUES ('" + name + "')",
                "DELETE FROM test.demo_table WHERE name = '" + name + "'");
        waitFor(output::getAll, "onDelete info:from=\\{\"id\":\\d+,\"name\":\"" + name + "\"}");
    }

    @Test
    void changeOfAnUnwatchedTableReachesNoListener(CapturedOutput output) throws Exception {
        // The demo_table insert goes after the unwatched one, so once its row is logged the
        // unwatched row has already been read from the binlog.
        sql("CREATE TABLE IF NOT EXISTS test.unwatched (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64))",
                "INSERT INTO test.unwatched(name) VALUES ('" + name + "unwatched')",
                "INSERT INTO test.demo_table(name) VALUES ('" + name + "')");
        waitFor(output::getAll, "\"name\":\"" + name + "\"");
        assertThat(output.getAll()).doesNotContain(name + "unwatched");
    }

    @Test
    void deliveredRowIsFollowedByItsListenersOnPosition(CapturedOutput output) throws Exception {
        sql("INSERT INTO test.demo_table(name) VALUES ('" + name + "')");
        // \R makes onPosition the line right after the row, with a positive position in a
        // six-digit numbered file.
        waitFor(output::getAll, "\"name\":\"" + name + "\"}\\R.*TestDataListner +: onPosition info:fileName=mysql-bin\\.\\d{6},position=[1-9]\\d*");
    }

    @Test
    void eachServerRecordsUnderItsOwnFileName() {
        consoleSyncInfoSetting.recordingBinLogPositon(21L, "other-bin.000003", 30L);
        consoleSyncInfoSetting.recordingBinLogPositon(22L, "mysql-bin.000001", 40L);
        // A null file name must reuse server 21's last file, other-bin.000003, not server 22's. It
        // updates the position to 50, leaving one field.
        consoleSyncInfoSetting.recordingBinLogPositon(21L, null, 50L);
        try {
            assertThat(redisTemplate.opsForHash().entries("21")).containsOnly(entry("other-bin.000003", 50L));
        } finally {
            redisTemplate.delete(Arrays.asList("21", "22"));
        }
    }

    /**
     * Hands the listener an event of the server as the binlog client does.
     */
    private void onEvent(long serverId, EventType type, long nextPosition, EventData data) {
        // Only server id, event type and next position are set on the header, and Event pairs it
        // with the given data.
        EventHeaderV4 header = new EventHeaderV4();
        header.setServerId(serverId);
        header.setEventType(type);
        header.setNextPosition(nextPosition);
        customerEventListener.onEvent(new Event(header, data));
    }

    private void tableMap(long serverId, long tableId, String table) {
        TableMapEventData tableMap = new TableMapEventData();
        tableMap.setTableId(tableId);
        tableMap.setDatabase("test");
        tableMap.setTable(table);
        // The TABLE_MAP ends at 200, and each TABLE_MAP ties its table id to test.<table> for that
        // server.
        onEvent(serverId, EventType.TABLE_MAP, 200, tableMap);
    }

    private void writeRow(long serverId, long tableId) {
        WriteRowsEventData rows = new WriteRowsEventData();
        rows.setTableId(tableId);
        // One row: id 1, this test's marker as name, and a null create_time.
        rows.setRows(Collections.singletonList(new Serializable[]{1L, name, null}));
        // The row event ends at 300. It finds its table through the tableId set by an earlier
        // tableMap of the same server.
        onEvent(serverId, EventType.WRITE_ROWS, 300, rows);
    }

    @Test
    void savedPositionStaysBeforeTheTableMapOfTheRowsHandedOn(CapturedOutput output) {
        RotateEventData rotate = new RotateEventData();
        rotate.setBinlogFilename("mysql-bin.000007");
        rotate.setBinlogPosition(100);
        try {
            // The rotate sets server 23's file to mysql-bin.000007 and its position to 100 before
            // any table map is seen.
            onEvent(23, EventType.ROTATE, 0, rotate);
            tableMap(23, 5, "demo_table");
            writeRow(23, 5);
            assertThat(output.getAll()).contains("\"name\":\"" + name + "\"");
            // A restart from 200 or 300 would get the row event without its TABLE_MAP.
            assertThat(redisTemplate.opsForHash().entries("23")).containsOnly(entry("mysql-bin.000007", 100L));
        } finally {
            // Removes server 23's saved position so later tests do not see it.
            redisTemplate.delete("23");
        }
    }

    @Test
    void rowOfAnUnwatchedTableUnderAnIdOnceMappedReachesNoListener(CapturedOutput output) {
        tableMap(23, 6, "demo_table");
        // After a restart of the server, its ids start again.
        tableMap(23, 6, "unwatched");
        // Id 6 was just remapped to the unwatched table, so the row must follow the latest mapping
        // and not the earlier demo_table one.
        writeRow(23, 6);
        assertThat(output.getAll()).doesNotContain(name);
    }

    @Test
    void rowOfAnotherServerUnderAWatchedTablesIdReachesNoListener(CapturedOutput output) {
        tableMap(23, 7, "demo_table");
        // The table map came from server 23, so a row from server 24 with id 7 has no mapping of
        // its own.
        writeRow(24, 7);
        assertThat(output.getAll()).doesNotContain(name);
    }
}
