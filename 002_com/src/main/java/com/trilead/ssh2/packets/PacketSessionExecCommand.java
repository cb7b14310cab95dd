/*
 * Builds an SSH channel request message of type "exec" for running a command on a channel. The
 * payload is encoded on first use and cached.
 */
package com.trilead.ssh2.packets;

import com.trilead.ssh2.Command;
import com.trilead.ssh2.transport.Message;

public class PacketSessionExecCommand implements Message
{
	byte[] payload;

	public int recipientChannelID;
	public boolean wantReply;
	public Command command;

	public PacketSessionExecCommand(int recipientChannelID, boolean wantReply, Command command)
	{
		this.recipientChannelID = recipientChannelID;
		this.wantReply = wantReply;
		this.command = command;
	}

	public byte[] getPayload()
	{
		// Later changes to the public fields do not alter an already cached payload.
		if (payload == null)
		{
			TypesWriter tw = new TypesWriter();
			// The fields are written in order: message code, recipient channel as uint32, request
			// name, want-reply flag, then the command string.
			tw.writeByte(Packets.SSH_MSG_CHANNEL_REQUEST);
			tw.writeUINT32(recipientChannelID);
			tw.writeString("exec");
			tw.writeBoolean(wantReply);
			tw.writeString(command.getCommand());
			payload = tw.getBytes();
		}
		return payload;
	}
}
