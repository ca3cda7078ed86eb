/*
 * Standalone program that connects to a MySQL server as a binlog client, starting at a chosen file
 * and offset, and prints each event's header, with a formatted timestamp, and its data as JSON to
 * standard output. Connection settings come from system properties, with fallbacks when one is
 * absent.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.test;

import com.alibaba.fastjson.JSON;
import com.github.shyiko.mysql.binlog.BinaryLogClient;
import com.github.shyiko.mysql.binlog.event.Event;
import com.github.shyiko.mysql.binlog.event.EventData;
import com.github.shyiko.mysql.binlog.event.EventHeader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class App {

	public static void main(String[] args) throws IOException {
		// Each setting is a system property named like MySqlHost's field, e.g. -Dhost=127.0.0.1.
		BinaryLogClient client= new BinaryLogClient(System.getProperty("host", "203.0.113.10"), Integer.getInteger("port", 3306),
				System.getProperty("username", "root"), System.getProperty("password", "YOUR_PASSWORD"));
		client.setBinlogFilename(System.getProperty("filename", "mysql-bin.000001"));
		// Reading starts at offset -Dposition (default 120) of -Dfilename. Earlier events in that
		// file are not delivered.
		client.setBinlogPosition(Long.getLong("position", 120));
		final SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The listener is registered before connect so that the first events read are printed too.
		client.registerEventListener(new BinaryLogClient.EventListener(){

			@Override
			public void onEvent(Event event) {
				EventData e=event.getData();
				EventHeader header=event.getHeader();

				Date date=new Date(header.getTimestamp());
				System.out.println("header["+sdf.format(date)+"]  "+JSON.toJSON(header));
				System.out.println("data  "+JSON.toJSON(e));
				System.out.println();
				System.out.println();
			}});
		 // connect() runs the read loop on the calling thread, so main keeps running while the
		 // client stays connected.
		 client.connect();
	}
}
