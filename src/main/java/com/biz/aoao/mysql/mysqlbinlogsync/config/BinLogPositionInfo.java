/*
 * Lombok data holder for a server's current binlog file name and position.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.config;

import lombok.Data;

@Data
public class BinLogPositionInfo {

    private String serverId;

    private String fileName;

    private Long positon;
}
