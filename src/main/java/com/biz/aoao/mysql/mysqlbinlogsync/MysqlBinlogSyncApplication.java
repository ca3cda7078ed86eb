/*
 * Spring Boot entry point that starts the application context, including the configuration-bound
 * host list and listener components.
 */
package com.biz.aoao.mysql.mysqlbinlogsync;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MysqlBinlogSyncApplication {

    public static void main(String[] args) {
        SpringApplication.run(MysqlBinlogSyncApplication.class,args);
    }

}
