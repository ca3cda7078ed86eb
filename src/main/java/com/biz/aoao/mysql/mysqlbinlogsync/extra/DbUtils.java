/*
 * Looks up a table's column names on a MySQL host by querying information_schema over JDBC, using
 * the host entry's address and credentials. A new connection is opened and closed on every call.
 * The returned names follow ORDINAL_POSITION, so index i names the i-th value of a binlog row of
 * that table.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.extra;

import com.biz.aoao.mysql.mysqlbinlogsync.config.MySqlHost;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DbUtils
{

    /**
     * The table's column names in the table's own column order, as the binlog rows hold their values.
     */
    public static String[] getColumns(MySqlHost host, String database, String table)
    {
        String url = "jdbc:mysql://" + host.getHost() + ":" + host.getPort() + "/information_schema";
        // The URL picks information_schema as the default database, so the unqualified COLUMNS
        // below resolves there.
        try (Connection connection = DriverManager.getConnection( url, host.getUsername(), host.getPassword() );
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT COLUMN_NAME FROM COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION" ))
        {
            statement.setString( 1, database );
            statement.setString( 2, table );
            List<String> columns = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery())
            {
                while (resultSet.next())
                {
                    columns.add( resultSet.getString( 1 ) );
                }
            }
            // If the schema or table does not exist, no rows come back and the result is an empty
            // array, not an exception.
            return columns.toArray( new String[0] );
        }
        catch (SQLException e)
        {
            // Any SQLException becomes an unchecked exception whose message names database.table,
            // with the cause kept.
            throw new RuntimeException( "读取表字段出错:" + database + "." + table, e );
        }
    }
}
