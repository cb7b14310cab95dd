/*
 * Checks whether a regular file exists on the remote device by running the shell command test -f
 * over SSH and reading its exit status.
 */
package com.albenex.pss.discovery.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class TestRemoteFile extends RemoteDeviceCommand
{ public boolean fileExists;
  
  public TestRemoteFile(Connection connection, String fileName)
  { super(connection, "test -f " + addQuotes(fileName)); }
  
  @Override
  public TestRemoteFile run() throws IOException, InterruptedException
  { super.run();
    // Exit status 0 means test found a regular file; any other status, including a failure to run,
    // reads as absent.
    fileExists = exitStatus == 0;
    return this;
  }
}
