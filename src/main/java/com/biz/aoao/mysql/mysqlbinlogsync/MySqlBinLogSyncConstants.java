package com.biz.aoao.mysql.mysqlbinlogsync;

import com.biz.aoao.mysql.mysqlbinlogsync.config.TalbeConfigInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MySqlBinLogSyncConstants {


    /**
     * Separator used to build a table key, e.g. "shop" and "user" give "shop.user".
     */
    public static final String DATEBASE_TABLE_FLEX = ".";


    /**
     * server id - (table id - tablekey(databse.tablename)): a table id is unique only within one server
     */
    public static final Map<Long,Map<Long,String>> TABLE_NAME_ID_MAPPING = new ConcurrentHashMap<>();


    /**
     * tableKey(datebase.tablename) -table.info
     */
    public static final Map<String, TalbeConfigInfo> TABLE_INFO_MAPPING = new HashMap<>();
}
