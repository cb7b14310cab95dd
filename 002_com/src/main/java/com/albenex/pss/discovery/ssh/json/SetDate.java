package com.albenex.pss.discovery.ssh.json;

import com.albenex.pss.discovery.external_agent.AgentServerTime;
import com.albenex.pss.discovery.ssh.RemoteDeviceCommand;
import com.albenex.pss.discovery.util.DateUtil;
import com.trilead.ssh2.Command;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class SetDate extends RemoteDeviceCommand {
    /**
     * The pattern written in the date command; it is formatted in UTC to match the -u flag.
     */
    private static final String UNIX_DATE_COMMAND_DATE_FORMAT = "yyyy.MM.dd-HH:mm:ss";

    /** calculate format so we don't have to do it every time date command is run */
    private static final DateFormat format = DateUtil.utcDateFormat(UNIX_DATE_COMMAND_DATE_FORMAT);

    /* if we set the date at the right time, it will be slightly wrong by the time it takes for the command
     * to run. We use this value as an offset so we get a good enough result.
     */
    private static final long SET_DELAY_MS = 127;

    public SetDate(Connection connection) {
        super(connection, new SetDateCommand());
    }

    private static class SetDateCommand implements Command {
        private String command;

        @Override
        public synchronized String getCommand() {
            if(command == null) {
                // This busy-waits until the next whole second begins, so the time set has zero
                // milliseconds and errs by under a second. Example: at 12.900 s plus 127 ms, the
                // loop spins until the sum reaches 13.000.
                long secs = (AgentServerTime.now()+SET_DELAY_MS)/1000;

                long now;
                do {
                    now = AgentServerTime.now()+SET_DELAY_MS;
                } while((now/1000) == secs);

                // The command string is built once and then reused, so running it again sets the
                // same, older time.
                synchronized (format) {
                    command = "date -u -s "+format.format(new Date(now));
                }
            }

            return command;
        }

        @Override
        public synchronized String toString() {
            // Before the command is built, the format pattern is shown in place of a real time.
            return command == null ? "date -u -s "+UNIX_DATE_COMMAND_DATE_FORMAT : command;
        }

    }

    @Override
    public SetDate run() throws IOException, InterruptedException {
        super.run();
        check("Error setting date");

        return this;
    }
}
