/*
 * Launches the service or App in a child JVM with this JVM's java and classpath, and sends its
 * combined output to a temporary file that the tests poll. One Process is tracked at a time, and
 * @AfterEach stops the last one started. That is why the restart test stops each run itself before
 * starting the next.
 */
package com.biz.aoao.mysql.mysqlbinlogsync;

import static com.biz.aoao.mysql.mysqlbinlogsync.Servers.query;
import static com.biz.aoao.mysql.mysqlbinlogsync.Servers.sql;
import static com.biz.aoao.mysql.mysqlbinlogsync.Servers.waitFor;
import static org.assertj.core.api.Assertions.assertThat;

import com.biz.aoao.mysql.mysqlbinlogsync.test.App;

import io.lettuce.core.RedisClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The programs as a user runs them, each in a JVM of its own, against the servers of servers.sh.
 */
class ProcessTest {

    /**
     * One file per test instance. Each start replaces its content, so output() only holds the
     * latest process's output.
     */
    private final File out = File.createTempFile("process", ".log");

    private Process process;

    ProcessTest() throws IOException {
        out.deleteOnExit();
    }

    private void java(String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        // stderr is merged into the file, so log lines on either stream can be matched.
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    }

    private String output() {
        try {
            // Reads the whole file on each poll, which suits waitFor's repeated calls.
            return new String(Files.readAllBytes(out.toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the service, keeping its positions in Redis database 1, and waits until it reads the binlog.
     */
    private void service() throws Exception {
        // The command-line argument overrides spring.redis.database for this run only.
        java(MysqlBinlogSyncApplication.class.getName(), "--spring.redis.database=1");
        waitFor(this::output, "Connected to 127\\.0\\.0\\.1:3306");
    }

    @AfterEach
    void stop() throws InterruptedException {
        process.destroy();
        // Waits for the JVM to exit so the next run does not overlap with this one.
        process.waitFor();
    }

    @Test
    void restartResumesWhereTheServiceStopped() throws Exception {
        RedisClient redis = RedisClient.create("redis://127.0.0.1:6379/1");
        // Clears the saved position of server 1 in database 1, so the first run starts from the
        // configured position.
        redis.connect().sync().del("1");
        redis.shutdown();
        String before = "resume-" + System.nanoTime(), stopped = before + "-stopped";
        service();
        sql("INSERT INTO test.demo_table(name) VALUES ('" + before + "')");
        // Waiting for the onPosition line after the row ensures the position is saved before
        // stopping.
        waitFor(this::output, "\"name\":\"" + before + "\"}\\R.*onPosition info:fileName=mysql-bin\\.\\d+,position=\\d+");
        stop();
        service();
        // No change while it runs: the position it had must still be the one kept.
        Thread.sleep(2000);
        stop();
        // This row is written while no service runs, so only a resumed position can deliver it.
        sql("INSERT INTO test.demo_table(name) VALUES ('" + stopped + "')");
        service();
        waitFor(this::output, "\"name\":\"" + stopped + "\"}\\R.*onPosition");
        // The file holds only the third run's output. That run must not replay the first row, and
        // must print the stopped row exactly once.
        assertThat(output()).doesNotContain("\"name\":\"" + before + "\"").containsOnlyOnce(stopped);
    }

    @Test
    void appPrintsTheRowChangesOfTheServerAsJson() throws Exception {
        String name = "app-" + System.nanoTime();
        // The filename is the server's current binlog file from SHOW MASTER STATUS. Position 4 is
        // the first event after the binlog header.
        java("-Dhost=127.0.0.1", "-Dusername=binlog", "-Dpassword=binlog",
                "-Dfilename=" + query("SHOW MASTER STATUS"), "-Dposition=4", App.class.getName());
        waitFor(this::output, "Connected to 127\\.0\\.0\\.1:3306 at mysql-bin\\.\\d+/4 ");
        sql("INSERT INTO test.demo_table(name) VALUES ('" + name + "')");
        // App prints a header line and then a data line. The row shows generated id, name and a
        // null create_time.
        waitFor(this::output, "header\\[.+]  \\{.*\"eventType\":\"WRITE_ROWS\".*\\Rdata  \\{.*\"rows\":\\[\\[\\d+,\"" + name + "\",null]]");
    }
}
