/*
 * Builds the commands sent to a device as JSON text over its websocket. Each static factory fills
 * only the fields its type uses and leaves the rest at their defaults.
 */
package com.albenex.pss.discovery.external_agent.websocket;

public class DeviceCommand {
	
	public static enum Type {
		list_files,
		write_file,
		delete_file,
		upload_file,
		cancel_upload
	};
	
	/**
	 * A byte, so ids range from -128 to 127.
	 */
	public byte id;
	public Type type;
	public String file;
	public long fileId;
	public byte uploadId;
	public long offset;
	/**
	 * Boxed so an upload can leave it null. Gson omits null fields by default, so the key then
	 * does not appear in the JSON.
	 */
	public Long length;
	public String data;

	public static DeviceCommand list(byte id) {
		DeviceCommand command = new DeviceCommand();
		command.id = id;
		command.type = Type.list_files;
		return command;
	}

	public static DeviceCommand writeFile(byte id, String filename, String data) {
		DeviceCommand command = new DeviceCommand();
		command.id = id;
		command.type = Type.write_file;
		command.file = filename;
		command.data = data;
		return command;
	}

	public static DeviceCommand deleteFile(byte id, long fileId) {
		DeviceCommand command = new DeviceCommand();
		command.id = id;
		command.type = Type.delete_file;
		command.fileId = fileId;
		return command;
	}

	/**
	 * uploadId is the same value that cancelUpload later takes to name this transfer.
	 */
	public static DeviceCommand uploadFile(byte id, byte uploadId, long fileId, long offset, Long length) {
		DeviceCommand command = new DeviceCommand();
		command.id = id;
		command.type = Type.upload_file;
		command.uploadId = uploadId;
		command.fileId = fileId;
		command.offset = offset;
		command.length = length;
		return command;
	}

	public static DeviceCommand cancelUpload(byte id, byte uploadId) {
		DeviceCommand command = new DeviceCommand();
		command.id = id;
		command.type = Type.cancel_upload;
		command.uploadId = uploadId;
		return command;
	}

}
