/*
 * Logs file-move messages through the shared java.util.logging logger named fileMoveLog. The first
 * construction adds a file handler that writes file_move.log in the log folder. makeLog builds a
 * new wrapper on each call, but the static flag keeps the handler from being added twice. Each
 * message goes through String.format only when parameters are given, and is then passed to the
 * logger with or without a throwable.
 */
package com.albenex.pss.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileMoveLog {
    private final Logger logger;
    /**
     * Static and checked while holding the logger's lock, so only the first construction attaches
     * the handler. If the log folder is null or the handler cannot be created, the flag stays set
     * and no file logging is added.
     */
    private static boolean inited = false;

    private FileMoveLog(Logger logger) {
        this.logger = logger;
        synchronized (logger) {
            if (!inited) {
                inited = true;
                initLogger();
            }
        }
    }

    private void initLogger() {
        File logFolder = Log.getLogFolder();
        if (logFolder != null) {
            FileHandler fileHandler = null;
            try {
                // A limit of 0 means no size cap, a count of 1 means one file, and true appends to
                // an existing file.
                fileHandler = new FileHandler(logFolder.getAbsolutePath().replace('\\', '/') + "/file_move.log", 0, 1, true);
                fileHandler.setEncoding(StringUtil.UTF8.name());
                fileHandler.setFormatter(new LogBriefMessageFormatter());
            } catch (IOException e) {
                /* Ignore; file logging is unavailable */
            }
            if (fileHandler != null) {
                logger.addHandler(fileHandler);
            }
        }
    }

    public static FileMoveLog makeLog() {
        return new FileMoveLog(Logger.getLogger("fileMoveLog"));
    }

    public void info(String msg, Object... params) {
        log(Level.INFO, null, msg, params);
    }

    public void warn(String msg, Object... params) {
        log(Level.WARNING, null, msg, params);
    }

    public void error(String msg, Object... params) {
        error(null, msg, params);
    }

    public void error(Throwable thrown, String msg, Object... params) {
        log(Level.SEVERE, thrown, msg, params);
    }

    private void log(Level level, Throwable throwable, String msg, Object... params) {
        // With no params the message is used as is, so a percent sign in it needs no escaping.
        msg = (params.length == 0 ? msg : String.format(msg, params));
        if (this.logger.isLoggable(level)) {
            if (throwable == null) {
                this.logger.log(level, msg);
            } else {
                this.logger.log(level, msg, throwable);
            }
        }
    }
}
