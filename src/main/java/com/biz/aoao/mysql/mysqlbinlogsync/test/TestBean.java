/*
 * Entity for rows of basemdm.test; fields match the columns id, name and create_time in camel
 * case.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.test;

import com.biz.aoao.mysql.mysqlbinlogsync.core.BaseVo;

import java.util.Date;

import lombok.Data;

/**
 * A row of basemdm.test.
 */
@Data
public class TestBean extends BaseVo {

    private Long id;

    private String name;

    private Date createTime;
}
