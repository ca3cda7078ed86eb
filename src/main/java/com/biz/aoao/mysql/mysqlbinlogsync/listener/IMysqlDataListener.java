package com.biz.aoao.mysql.mysqlbinlogsync.listener;

/**
 * 监听器接口 扩展接口
 */
public interface IMysqlDataListener<T> {

    /**
     * 监听更新数据，fromData原数据，toData修改后数据
     * @param fromData
     * @param toData
     */
    public void onUpdate(T fromData,T toData);

    /**
     * 监听新增数据，data修改后数据
     * @param data
     */
    public void onInsert(T data);
    /**
     * 监听删除数据，data原数据
     * @param data
     */
    public void onDelete(T data);

    //文件处理位置
    void onPosition(String fileNmae,Long position);
}
