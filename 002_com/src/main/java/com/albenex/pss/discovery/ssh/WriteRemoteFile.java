/*
 * Copies contents to a file on the remote device by feeding them to cat on the remote shell, which
 * redirects its standard input into the quoted file name. The contents can come from a byte array,
 * a ByteBuffer or a local file, and each constructor builds the same command. run executes the
 * command, then calls check with a message naming the target file.
 */
package com.albenex.pss.discovery.ssh;

import com.trilead.ssh2.Connection;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class WriteRemoteFile extends RemoteDeviceCommand
{ private String fileName;
  
  public WriteRemoteFile(Connection connection, String fileName, byte[] contents)
  { super(connection, "cat >" + addQuotes(fileName), contents);
    this.fileName = fileName;
  }

  public WriteRemoteFile(Connection connection, String fileName, ByteBuffer contents)
  { super(connection, "cat >" + addQuotes(fileName), contents);
    this.fileName = fileName;
  }

  public WriteRemoteFile(Connection connection, String fileName, File inputFile)
  { super(connection, "cat >" + addQuotes(fileName), inputFile);
    this.fileName = fileName;
  }
  
  public WriteRemoteFile run() throws IOException, InterruptedException
  { super.run();
    // Checks only after super.run has returned. Returning this lets callers chain calls, as in new
    // WriteRemoteFile(c, name, bytes).run().
    check("Error writing " + fileName + ": ");
    return this;
  }
}
