package com.biz.aoao.mysql.mysqlbinlogsync;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Reaches the MariaDB of servers.sh as the user of application.yml, and waits for output.
 */
class Servers {

    static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "binlog", "binlog");
    }

    static void sql(String... statements) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * The first column of the query's first row, or null.
     */
    static String query(String sql) {
        try (Connection connection = connect(); ResultSet result = connection.createStatement().executeQuery(sql)) {
            return result.next() ? result.getString(1) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits up to 30 seconds for a match of the regular expression in the output.
     */
    static void waitFor(Supplier<String> output, String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        for (int i = 0; i < 300 && !pattern.matcher(output.get()).find(); i++) {
            Thread.sleep(100);
        }
        assertThat(output.get()).containsPattern(pattern);
    }
}
