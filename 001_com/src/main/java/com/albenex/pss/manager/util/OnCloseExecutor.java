/*
 * Queues each task instead of running it, then runs them all on the closing thread in submission
 * order. Tasks queued by a running task are run by the same close.
 */
package com.albenex.pss.manager.util;

import java.io.Closeable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

public class OnCloseExecutor implements Executor, Closeable {

	private Queue<Runnable> commands = new LinkedList<>();
	
	@Override
	public void execute(Runnable r) {
		commands.add(r);
	}

	@Override
	public void close() {
		Runnable r;
		while ((r = commands.poll()) != null) {
			r.run();
		}
	}

}
