/*
 * Runs one background thread that owns a NIO Selector and passes ready keys to the SelectorHandler
 * attached to each channel. Work on the selector, whether registering, changing interest ops,
 * cancelling or closing, goes through doSelectorTask. That method runs the task at once on the
 * selector thread, or queues it and wakes the selector when called from another thread. Each loop
 * pass runs the queued tasks, blocks in select, then calls the handlers of the selected keys.
 * shutdown sets the stop flag and closes the selector, which ends the loop.
 */
package com.albenex.devAgentComms.impl;

import com.albenex.devAgent.DevAgentLogger;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.ArrayList;
import java.util.Iterator;

class DcCommsSelector {

	private DevAgentLogger log;
	private boolean stopped;
	private Selector selector;

	public DcCommsSelector(DevAgentLogger log) throws IOException {
		this.log = log;

		selector = Selector.open();

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				threadProc();
			}
		});
		thread.start();
	}

	private Thread thread;

	private ArrayList<Runnable> tasks = new ArrayList<Runnable>();

	public void shutdown() throws IOException {
		// Closing the selector wakes a blocked select, which then throws; the stop flag keeps that
		// from being logged as fatal.
		stopped = true;
		selector.close();
	}

	public SelectKey register(AbstractSelectableChannel c, SelectorHandler handler) throws ClosedChannelException {
		return new MySelectKey(c, handler);
	}

	public interface SelectKey {
		void cancelAndCloseSocket();
		void updateOps(int addOps, int removeOps);
		void run(Runnable r);
	}

	public interface SelectorHandler {
		void selected(SelectionKey key);
	}

	private class MySelectKey implements SelectKey {

		AbstractSelectableChannel channel;
		SelectionKey key;
		int ops;

		/**
		 * Registration is queued to the selector thread with the current ops, which start at 0, so
		 * no events are reported until updateOps adds interest. If the channel is already closed,
		 * key stays null and later updates only change ops.
		 */
		MySelectKey(final AbstractSelectableChannel channel, final SelectorHandler handler) {
			this.channel = channel;
			doSelectorTask(new Runnable() {
				@Override
				public void run() {
					try {
						key = channel.register(selector, ops, handler);
					} catch (ClosedChannelException e) {
						log.error(e, "registering closed channel");
					}
				}
			});
		}

		@Override
		public void cancelAndCloseSocket() {
			doSelectorTask(new Runnable() {
				@Override
				public void run() {
					if (key != null) {
						key.cancel();
						key = null;
					}
					try {
						channel.close();
					} catch (Throwable t) {
					}
				}
			});
		}

		@Override
		public void updateOps(final int addOps, final int removeOps) {
			doSelectorTask(new Runnable() {
				@Override
				public void run() {
					// Skips the update when nothing would change, e.g. ops 1 with add 1 and remove
					// 0. Otherwise it adds, then removes: ops 1, add 4, remove 1 gives 4.
					if (((ops & addOps) != addOps) || (ops & removeOps) != 0) {
						ops |= addOps;
						ops &= ~removeOps;
						if (key != null) {
							key.interestOps(ops);
						}
					}
				}
			});
		}

		@Override
		public void run(Runnable r) {
			doSelectorTask(r);
		}
	}

	/**
	 * Synchronized on this, the same lock threadProc takes when it drains the queue; tasks from
	 * other threads run in the order they were queued.
	 */
	private synchronized void doSelectorTask(Runnable task) {
		if (Thread.currentThread() == thread) {
			task.run();
		} else {
			tasks.add(task);
			selector.wakeup();
		}
	}

	private void threadProc() {

		try {
			while (!stopped) {

				ArrayList<Runnable> tasks;
				synchronized (this) {
					if (this.tasks.isEmpty()) {
						tasks = null;
					} else {
						// The queue is copied and cleared under the lock and the tasks run outside
						// it, so other threads can keep adding tasks while these run; those run on
						// the next pass.
						tasks = new ArrayList<Runnable>(this.tasks);
						this.tasks.clear();
					}
				}

				if (tasks != null) {
					for (Runnable t : tasks) {
						t.run();
					}
				}

				try {
					selector.select();
				} catch (IOException e) {
					log.error("error selecting from tunnel sockets");

					try {
						// After an I/O error from select, the loop waits 5 seconds before the next
						// pass.
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
					}

					// loop and retry
				}

				Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
				while (keyIterator.hasNext()) {
					SelectionKey key = keyIterator.next();

					if (key.isValid()) {
						try {
							((SelectorHandler)key.attachment()).selected(key);
						} catch (RuntimeException e) {
							log.error(e, "error handling selected key on DC comms selector thread");
						}
						// Only valid keys are removed from the selected set here; a
						// RuntimeException from a handler is logged and does not stop the loop.
						keyIterator.remove();
					}
				}
			}

		} catch (Throwable t) {
			if (!stopped) {
				log.error(t, "Fatal error on DC comms selector thread");
			}

		} finally {
			try {
				selector.close();
			} catch (IOException e) {
			}
		}
	}
}
