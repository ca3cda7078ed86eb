/*
 * Holds one table's column names, entity class and listener, and turns binlog row images into
 * entities before passing them to the listener. Each row is a Serializable array whose positions
 * match columns. toEntity pairs them into a name-to-value map and casts it with fastjson using
 * snake_case naming, so a user_name column fills a userName property. Insert and delete lists go
 * through invoke, and update pairs go through invokeUpdate.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.config;

import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.biz.aoao.mysql.mysqlbinlogsync.listener.IMysqlDataListener;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Data;

@Data
public class TalbeConfigInfo<T> {

    private String database;

    private String tableName;
    /**
     * 对象Class
     */
    private Class<T> entityClass;

    /**
     * 监听类
     */
    private IMysqlDataListener<T> listener;

    /**
     * 表字段名称
     */
    private String[] columns;


    /**
     * 当前数据库id
     */
    private Long serverid;

    /**
     * Shared by all instances; the static block switches it to snake_case before any cast can use
     * it.
     */
    private static final ParserConfig snakeCase = new ParserConfig();

    static {
        snakeCase.propertyNamingStrategy = PropertyNamingStrategy.SnakeCase;
    }

    /**
     * Changes the passed array in place: each Date becomes a new plain java.util.Date with the
     * same millisecond time, even when the original is a subclass.
     */
    private T toEntity(Serializable[] data) {
        for (int i = 0; i < data.length; i++) {
            Serializable item = data[i];
            if (item instanceof Date) {
                data[i] = new Date(((Date) item).getTime());
            }
        }

        Map<String, Object> row = new HashMap<>(data.length);

        // Row length must not exceed columns length; a shorter row leaves the trailing columns out
        // of the map.
        for (int i = 0; i < data.length; i++) {
            row.put(columns[i], data[i]);

        }

        return TypeUtils.cast(row, entityClass, snakeCase);
    }

    public void invokeInsert(List<Serializable[]> data) {


        this.invoke(data, listener::onInsert);
    }

    public void invokeDelete(List<Serializable[]> data) {


        this.invoke(data, listener::onDelete);

    }

    /**
     * The list must be non-null, while an empty list calls nothing. Each entry's key row and value
     * row are converted and passed as the first and second arguments of onUpdate.
     */
    public void invokeUpdate(List<Map.Entry<Serializable[], Serializable[]>> data) {

        data.forEach(o -> {
            listener.onUpdate(toEntity(o.getKey()), toEntity(o.getValue()));
        });
    }

    private void invoke(List<Serializable[]> data, Consumer<T> consumer) {
        // A null or empty list returns without calling the listener.
        if (data == null || data.size() == 0) {
            return;
        }
        data.stream().map(this::toEntity).forEach(consumer);
    }

}
