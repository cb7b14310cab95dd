/*
 * Writes the client IP address of the current SSH session into a named file on the remote device,
 * then checks that the remote command succeeded.
 */
package com.albenex.pss.discovery.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class WriteClientIpAddress extends RemoteDeviceCommand
{ protected String fileName;
  
  public WriteClientIpAddress(Connection connection, String fileName)
  { super(connection, "echo \"${SSH_CONNECTION%% *}\" >" + addQuotes(fileName));
    this.fileName = fileName;
  }
  
  public RemoteDeviceCommand run() throws IOException, InterruptedException
  { super.run();
    check("Error writing client IP to " + fileName + ": ");
    return this;
  }
}
