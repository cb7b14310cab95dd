/*
 * Stands in locally for one export slot on a remote grid worker. runJob stores the listener and
 * sends START_EXPORT with the job id and this slot's index. The worker controller then calls
 * exportProgress and exportFinished as replies arrive. The stored listener doubles as the busy
 * flag, and getLoad ranks slots by the worker's active export count.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.export.ExportJobCategory;
import com.albenex.pss.manager.logic.export.ExportJobMetrics;
import com.albenex.pss.manager.logic.export.ExportJobRunProgressListener;
import com.albenex.pss.manager.logic.export.ExportJobRunner;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.model.ExportJob;

public class WorkerProxyExportRunner implements ExportJobRunner {

	private final GridWorkerController worker;
	private final int index;
	private final ExportJobCategory category;
	private ExportJobRunProgressListener listener;
	private final boolean hardwareAccelerated;

	WorkerProxyExportRunner(GridWorkerController worker, ExportJobCategory category, int index, boolean hardwareAccelerated) {
		this.worker = worker;
		this.category = category;
		this.index = index;
		this.hardwareAccelerated = hardwareAccelerated;
	}

	@Override
	public void shutdown() {
	}

	@Override
	public ExportJobCategory getCategory() {
		return category;
	}

	@Override
	public boolean isPreferred() {
		return true;
	}

	public boolean isBusy() {
		return listener != null;
	}

	@Override
	public void runJob(ExportJob job, ExportJobRunProgressListener listener) {
		this.listener = listener;
		worker.sendExportMessage(GridMessageType.START_EXPORT, job.getId(), index, null);
	}

	@Override
	public void cancelJob() {
		worker.sendExportMessage(GridMessageType.CANCEL_EXPORT, null, index, null);
	}

	void exportProgress(String message, int progress) {
		ExportJobRunProgressListener l = listener;
		if (l != null) // gone already?
			l.jobProgress(message, progress);
	}

	void exportFinished(ExportJobMetrics metrics) {
		ExportJobRunProgressListener l = listener;
		// The listener is cleared before jobComplete runs, so the runner already reads as idle
		// when the listener reacts, and a repeated finish finds no listener.
		listener = null;
		if (l != null) // gone already?
			l.jobComplete(metrics);
	}

	@Override
	public int getLoad() {
		int load = worker.getActiveExportsCount();
		if (!hardwareAccelerated)
			load += 50; // make software workers less desirable
		return load;
	}
}
