/*
 * Sample listener for table basemdm.test on server id 1. It logs each inserted, updated or deleted
 * row, already turned into a TestBean, as JSON, and logs the binlog file and position it receives
 * once rows have been handed over.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.test;

import com.alibaba.fastjson.JSON;
import com.biz.aoao.mysql.mysqlbinlogsync.annotation.MysqlSyncListener;
import com.biz.aoao.mysql.mysqlbinlogsync.listener.IMysqlDataListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MysqlSyncListener(serverid = "1",database = "basemdm",table = "test")
public class TestBeanListner implements IMysqlDataListener<TestBean> {

    private static final Logger log= LoggerFactory.getLogger(TestBeanListner.class);
    @Override
    public void onUpdate(TestBean from, TestBean to) {
        log.info("onUpdate info:from={},to={}", JSON.toJSONString(from),JSON.toJSONString(to));
    }

    @Override
    public void onInsert(TestBean testTable1) {
        log.info("onInsert info:from={}",JSON.toJSONString(testTable1));
    }

    @Override
    public void onDelete(TestBean testTable1) {
        log.info("onDelete info:from={}",JSON.toJSONString(testTable1));
    }

    @Override
    public void onPosition(String fileNmae, Long position) {
        log.info("onPosition info:fileName={},position={}",fileNmae,position);
    }

}
