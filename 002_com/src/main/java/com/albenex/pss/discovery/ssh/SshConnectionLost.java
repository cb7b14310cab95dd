/*
 * An IOException reporting that an SSH connection was lost, wrapping the IllegalStateException
 * that revealed it; the one-argument form supplies a default message.
 */
package com.albenex.pss.discovery.ssh;

import java.io.IOException;

public class SshConnectionLost extends IOException
{ private static final long serialVersionUID = 5421515645762249522L;
    public SshConnectionLost(String message, IllegalStateException e)
    { super(message, e); }
    public SshConnectionLost(IllegalStateException e)
    { this("SSH connection lost", e); }
}
