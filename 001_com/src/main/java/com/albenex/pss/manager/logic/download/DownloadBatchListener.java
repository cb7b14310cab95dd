/*
 * Callback run on the manager's executor when a batch's queue is found empty.
 */
package com.albenex.pss.manager.logic.download;

public interface DownloadBatchListener {
	public void batchStateChanged();
}
