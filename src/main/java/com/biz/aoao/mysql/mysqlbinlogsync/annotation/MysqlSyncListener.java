/*
 * Runtime-retained annotation that marks a class as a Spring component and declares the server id,
 * database and table whose changes it listens to.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Mysql 变化监听
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented

@Component    // Spring注解
public @interface MysqlSyncListener {

    /**
     * mysql server id
     */
    String serverid();


    String database();


    String table();


}
