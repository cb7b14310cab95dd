/*
 * Specialises RemoteCommand for commands run on the device. Its constructors take the command as a
 * string or a Command object, with input as none, a byte array, a ByteBuffer or a file. Every
 * constructor passes straight through to RemoteCommand.
 */
package com.albenex.pss.discovery.ssh;

import com.trilead.ssh2.Command;
import com.trilead.ssh2.Connection;

import java.io.File;
import java.nio.ByteBuffer;

public class RemoteDeviceCommand extends RemoteCommand {
    public RemoteDeviceCommand(Connection connection, String command) {
        this(connection, command, (ByteBuffer) null);
    }

    public RemoteDeviceCommand(Connection connection, Command command) {
        this(connection, command, (ByteBuffer) null);
    }

    public RemoteDeviceCommand(Connection connection, String command, byte[] input) {
        // ByteBuffer.wrap shares the array rather than copying it, so changes to the array before
        // run() reach the input.
        this(connection, command, ByteBuffer.wrap(input));
    }

    public RemoteDeviceCommand(Connection connection, String command, ByteBuffer input) {
        super(connection, command, input);
    }

    public RemoteDeviceCommand(Connection connection, Command command, ByteBuffer input) {
        super(connection, command, input);
    }

    public RemoteDeviceCommand(Connection connection, String command, File inputFile) {
        super(connection, command, inputFile);
    }
}
