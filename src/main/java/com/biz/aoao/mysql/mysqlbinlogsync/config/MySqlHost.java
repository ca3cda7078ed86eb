package com.biz.aoao.mysql.mysqlbinlogsync.config;

import lombok.Data;

/**
 * One entry of mysql.binlog.hosts: where a server is and where its binlog reading starts.
 */
@Data
public class MySqlHost {

    private Long serverid;

    private String host;

    private int port;

    private String username;

    private String password;

    private String filename;

    private Long position;
}
