package com.biz.aoao.mysql.mysqlbinlogsync;

import com.biz.aoao.mysql.mysqlbinlogsync.config.TalbeConfigInfo;

import java.util.HashMap;
import java.util.Map;

public class MySqlBinLogSyncConstants {


    /**
     * Separator used to build a table key, e.g. "shop" and "user" give "shop.user".
     */
    public static final String DATEBASE_TABLE_FLEX = ".";


    /**
     * table id - tablekey(databse.tablename)
     */
    public static final Map<Long,String> TABLE_NAME_ID_MAPPING = new HashMap<>();


    /**
     * tableKey(datebase.tablename) -table.info
     */
    public static final Map<String, TalbeConfigInfo> TABLE_INFO_MAPPING = new HashMap<>();
}
