/*
 * Turns one listener bean into its sync settings: server id, database and table come from the
 * MysqlSyncListener annotation on the bean's real class, and the entity class comes from a generic
 * type argument found by walking that class's hierarchy.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.core;

import com.biz.aoao.mysql.mysqlbinlogsync.annotation.MysqlSyncListener;
import com.biz.aoao.mysql.mysqlbinlogsync.listener.IMysqlDataListener;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import lombok.Data;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationUtils;

@Data
public class MysqlDataListenerData
{

    private Long                 serverid;
    private String               database;
    private String               table;
    private Class<?>             entityClass;
    private IMysqlDataListener listener;

    public MysqlDataListenerData(IMysqlDataListener listener)
    {
        this.listener = listener;
        // AopUtils.getTargetClass looks through a Spring proxy, so both the annotation and the
        // generic signature are read from the user's class, not the proxy class.
        Class<?> targetClass = AopUtils.getTargetClass( listener );
        MysqlSyncListener annotation = AnnotationUtils.getAnnotation( targetClass, MysqlSyncListener.class );
        if (annotation == null)
        {
            throw new RuntimeException( "实现com.biz.aoao.mysql.mysqlbinlogsync.annotation.MysqlSyncListener 接口的类，必须加上MysqlSyncListener注解" );
        }
        this.serverid = Long.valueOf( annotation.serverid() );
        this.database = annotation.database();
        this.table = annotation.table();
        this.entityClass = getEntityClass( targetClass );
    }

    /**
     * Walks the class hierarchy and returns the first type argument of the first parameterized
     * interface or superclass found, or null when none exists.
     */
    private Class<?> getEntityClass(Class<?> entityClass)
    {
        if (entityClass == Object.class)
        {
            return null;
        }
        Type[] types = entityClass.getGenericInterfaces();
        if (types.length == 0)
        {
            // The generic superclass is checked only when the class declares no interfaces;
            // otherwise the search moves on to the superclass through the recursion below.
            types = new Type[]{entityClass.getGenericSuperclass()};
        }
        for (Type type : types)
        {
            if (type instanceof ParameterizedType)
            {
                Type[] actualTypeArguments = ( (ParameterizedType)type ).getActualTypeArguments();
                // For a class declared as implementing IMysqlDataListener<Order>, this returns
                // Order; it takes the first argument of whichever parameterized interface comes
                // first, and the cast fails if that argument is itself generic, such as
                // List<Order>.
                return (Class<?> )actualTypeArguments[0];
            }
        }
        return getEntityClass( entityClass.getSuperclass() );
    }
}
