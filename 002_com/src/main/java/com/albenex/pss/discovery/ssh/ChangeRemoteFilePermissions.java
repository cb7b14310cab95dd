package com.albenex.pss.discovery.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

/**
 * Runs chmod on the device; group and others get the same read and execute bits as the owner but
 * never write.
 */
public class ChangeRemoteFilePermissions extends RemoteDeviceCommand {
	protected String fileName;
	
	public ChangeRemoteFilePermissions(Connection connection, String fileName, boolean readable, boolean writable, boolean executable){
		super(connection, cmd(fileName, readable, writable, executable));
		this.fileName = fileName;
	}
	
	/**
	 * create the command to chmod a file based on the given parameters;
	 * only the owner gets the write permission
	 * 
	 * @param fileName full path to the file
	 * @param readable should the file be readable
	 * @param writable should the file be writable
	 * @param executable should the file be executable
	 * @return the chmod command line
	 */
	private static String cmd(String fileName, boolean readable, boolean writable, boolean executable) {
		// The leading 0 marks no special bits, e.g. readable and writable only gives "chmod 0644".
		StringBuffer cmd = new StringBuffer("chmod 0");
		cmd.append(permissionDigit(readable, writable, executable));
		cmd.append(permissionDigit(readable, false, executable));
		cmd.append(permissionDigit(readable, false, executable));
		cmd.append(' ');
		cmd.append(addQuotes(fileName));
		return cmd.toString();
	}
	
	/**
	 * get a single character octal digit containing the 
	 * sum of the read, write and execute bits
	 * 
	 * @param readable is the file readable
	 * @param writable is the file writable
	 * @param executable is the file executable
	 * @return 0-7 as a character
	 */
	private static char permissionDigit(boolean readable, boolean writable, boolean executable) {
		int n = 0;
		if(readable)
			n += 4;
		if(writable)
			n += 2;
		if(executable)
			++n;
		// Sum of bits 4, 2, 1, so the result is always in '0'..'7'.
		return(char)('0' + n);
	}
	
	@Override
	public ChangeRemoteFilePermissions run()
			throws IOException, InterruptedException {
		super.run();
		check("Error changing permissions on " + fileName + ": ");
		return this;
	}
}
