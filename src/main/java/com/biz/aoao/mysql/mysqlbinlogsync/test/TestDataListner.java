/*
 * Sample listener for table test.demo_table on server id 1 that logs, as JSON, each row change
 * turned into a TestTable1, and logs the binlog file name and offset passed after each handled row
 * event.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.test;

import com.alibaba.fastjson.JSON;
import com.biz.aoao.mysql.mysqlbinlogsync.annotation.MysqlSyncListener;
import com.biz.aoao.mysql.mysqlbinlogsync.listener.IMysqlDataListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MysqlSyncListener(serverid = "1",database = "test",table = "demo_table")
public class TestDataListner implements IMysqlDataListener<TestTable1> {
    private static final Logger log= LoggerFactory.getLogger(TestDataListner.class);
    @Override
    public void onUpdate(TestTable1 from, TestTable1 to) {
        log.info("onUpdate info:from={},to={}", JSON.toJSONString(from),JSON.toJSONString(to));
    }

    @Override
    public void onInsert(TestTable1 testTable1) {
        log.info("onInsert info:from={}",JSON.toJSONString(testTable1));
    }

    @Override
    public void onDelete(TestTable1 testTable1) {
        log.info("onDelete info:from={}",JSON.toJSONString(testTable1));
    }

    @Override
    public void onPosition(String fileNmae, Long position) {
        log.info("onPosition info:fileName={},position={}",fileNmae,position);
    }
}
