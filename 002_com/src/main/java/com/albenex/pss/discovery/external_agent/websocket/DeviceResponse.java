/*
 * Gson fills this from the value under a "deviceResponse" key. Fields missing from the JSON keep
 * their Java defaults.
 */
package com.albenex.pss.discovery.external_agent.websocket;

import java.util.List;

public class DeviceResponse {
	
	public class FileRecord {
		public long id;
		public String file;
		public long createTimestamp;
		public long fileSize;
	}
	
	public boolean success;
	public int id;
	public List<FileRecord> files;
	public String data;
	public long fileId;
}
