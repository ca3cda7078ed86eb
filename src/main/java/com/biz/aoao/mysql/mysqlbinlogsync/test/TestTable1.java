/*
 * Entity for rows of test.demo_table; create_time maps to createTime, as TalbeConfigInfoTest
 * checks.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.test;

import com.biz.aoao.mysql.mysqlbinlogsync.core.BaseVo;

import java.util.Date;

import lombok.Data;

/**
 * A row of test.demo_table.
 */
@Data
public class TestTable1 extends BaseVo {

    private Long id;

    private String name;

    private Date createTime;
}
