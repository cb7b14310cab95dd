/*
 * Runs one NIO selector on a thread that the constructor starts. Work asked for from other
 * threads, such as registering a channel, changing interest ops, cancelling a key or running a
 * Runnable, is queued under the object lock and the selector is woken, so key and channel changes
 * happen on the selector thread. A call made on that thread runs at once instead. Each loop drains
 * the queue, selects, and then passes each valid selected key to the SelectorHandler attached when
 * its channel was registered. shutdown sets the stop flag and closes the selector, which ends the
 * loop.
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

	public interface SelectKey {
		
		public void cancelAndCloseSocket();
	
		public void updateOps(int add, int remove);
		
		public void run(Runnable r);
	
	}
	
	public interface SelectorHandler {
		
		public void selected(SelectionKey key);
		
	}
	
	private DevAgentLogger log;
	private Selector selector;
	private Thread thread;
	/**
	 * Guarded by this object's lock; threadProc drains it at the top of each loop.
	 */
	private ArrayList<Runnable> tasks = new ArrayList<Runnable>();
	private boolean stopped;
	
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

	public void shutdown() throws IOException {
		stopped = true;
		selector.close();
	}
	
	/**
	 * Returns before registration happens, since registration is queued, so the key's SelectionKey
	 * can still be null.
	 */
	public SelectKey register(AbstractSelectableChannel c, SelectorHandler handler) throws ClosedChannelException {
		return new MySelectKey(c, handler);
	}

	private class MySelectKey implements SelectKey {
		AbstractSelectableChannel channel;
		SelectionKey key;
		/**
		 * Wanted interest set, changed only on the selector thread; registration uses it and
		 * updateOps reapplies it to the key.
		 */
		int ops;
		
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
					// key is null if registration failed or the key was already cancelled; errors
					// from closing the channel are ignored.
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
					// Returns early when every added bit is already set and no removed bit is set;
					// for example, with ops at OP_READ, adding OP_READ and removing 0 changes
					// nothing.
					if ((ops & addOps) == addOps && (ops & removeOps) == 0) {
						return;
					}
					ops |= addOps;
					ops &= ~removeOps;
					if (key != null) {
						key.interestOps(ops);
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
	 * The lock keeps queueing from racing with the copy-and-clear in threadProc, and wakeup makes
	 * a blocked select return so the task runs soon.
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
				// Tasks are copied and run outside the lock, so other threads can keep queueing
				// while they execute.
				synchronized (this) {
					if (this.tasks.isEmpty()) {
						tasks = null;
					} else {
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
						// Waits five seconds so that repeated select failures do not spin the
						// thread.
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
					}
				}
				
				Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
				while (keyIterator.hasNext()) {
					SelectionKey key = keyIterator.next();
					// Keys cancelled by a task are skipped, and every key is removed from the
					// selected set so the next pass does not see it again.
					if (key.isValid()) {
						try {
							((SelectorHandler)key.attachment()).selected(key);
						} catch (RuntimeException e) {
							log.error(e, "error handling selected key on DC comms selector thread");
						}
					}
					keyIterator.remove();
				}
			}
			
		} catch (Throwable t) {
			
			// Once stopped is set, the throwable comes from shutdown closing the selector, so it
			// is not logged.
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
