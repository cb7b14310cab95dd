/*
 * Counts down a latch on success or failure reports and runs delayed tasks on one daemon thread.
 * await blocks on the latch, which is built with the given count, one by default. failed passes
 * its cause to the latch. shutdown acts only the first time: it stops the delayed-task executor
 * and shuts down the latch.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CCVaultController {

	private boolean shutdown;
	private ScheduledExecutorService backoffExecutor;
	private CountDownLatchWithShutdown latch;

	public CCVaultController() {
		this(1);
	}
	public CCVaultController(int count) {
		this.latch = new CountDownLatchWithShutdown(count);
		// A daemon thread, so delayed tasks still pending do not keep the JVM alive.
		this.backoffExecutor = Executors.newSingleThreadScheduledExecutor(r ->{
			Thread t = new Thread(r,"CCVault Backoff");
			t.setDaemon(true);
			return t;
		});
	}

	public void shutdown() {
		if (!shutdown) {
			this.shutdown = true;
			backoffExecutor.shutdownNow();
			latch.shutdown();
		}
	}

	public void schedule(Runnable command, long delay, TimeUnit unit){
		this.backoffExecutor.schedule(command, delay, unit);
	}

	/**
	 * Accepts upload details without using them.
	 */
	public void initUpload(ExportJob job, String id, long size) {
		// NOOP
	}

	public void await() throws InterruptedException {
		this.latch.await();
	}

	public void failed(CCVaultServiceType type, Throwable cause,boolean suppressSystemWarning) {
		this.latch.countDown(cause);
	}

	public void success(CCVaultServiceType type, Instant timeStamp) {
		this.latch.countDown();
	}

	public boolean hasShutdown() {
		return shutdown;
	}

}
