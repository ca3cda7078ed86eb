/*
 * Empty serializable base class for value objects, adding only the Serializable marker.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.core;

import java.io.Serializable;

public class BaseVo implements Serializable
{

}
