/*
 * Enumerates stream control commands, each carrying the lowercase string that getCommandString
 * returns.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

/** Stream start/stop command strings */
public enum StreamCommand {
    START("start"),
    DISCONNECT("disconnect"),
    STOP("stop"),
    BACKSTART("backstart"),
    BACKSTOP("backstop")
    ;

    private final String commandString;

    StreamCommand(String commandString) {
        this.commandString = commandString;
    }

    public String getCommandString() {
        return commandString;
    }
}
