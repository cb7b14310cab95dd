/*
 * Declares one operation: run a ProcessCommand in the foreground, returning an int.
 */
package com.albenex.pss.util.process;

import java.io.IOException;

public interface CommandExecutor {
  int execForeground(ProcessCommand cmd) throws InterruptedException, IOException;
}
