/*
 * Stands in for one import slot on a remote grid worker. runTask stores the task and listener, and
 * the task sends its own start message for this worker and slot index. taskFinished handles the
 * worker's result. A non-null task marks the slot busy, and taskFinished clears both fields before
 * dispatching, so the slot is free again by the time the handler and listener run.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.importer.task.ImportTask;
import com.albenex.pss.importer.task.ImportTaskCategory;
import com.albenex.pss.importer.task.ImportTaskListener;
import com.albenex.pss.importer.task.ImportTaskRunner;
import com.albenex.pss.manager.logic.grid.dto.ImportResultMsg;
import com.albenex.pss.manager.util.AsyncResult;

public class WorkerProxyImportRunner implements ImportTaskRunner {

	public static class ImportTaskException extends Exception {
		private static final long serialVersionUID = 1653906708391316315L;
		public ImportTaskException(String message) {
			super(message);
		}
	}

	private final ImportTaskCategory category;
	private final GridWorkerController worker;
	private final int index;
	private ImportTaskListener listener;
	private ImportTask task; // submitted task, if any.

	public boolean isBusy() { return task != null; }

	public WorkerProxyImportRunner(GridWorkerController worker, int index, ImportTaskCategory category) {
		this.worker = worker;
		this.index = index;
		this.category = category;
	}

	@Override
	public ImportTaskCategory getCategory() {
		return category;
	}

	@Override
	public boolean isPreferred() {
		return true;
	}

	@Override
	public void runTask(ImportTask task, ImportTaskListener listener) {
		this.task = task;
		this.listener = listener;
		task.sendStartMessage(worker, index);
	}

	public void taskFinished(ImportResultMsg msg) {
		ImportTask importTask = this.task;
		this.task = null;
		ImportTaskListener taskListener = this.listener;
		this.listener = null;
		// With error text, the task's handler gets a failed result wrapping an
		// ImportTaskException; otherwise the task processes the message itself. Either way the
		// listener is then told the task completed.
		if (msg.errorMessage != null) {
			importTask.getHandler().handle(AsyncResult.failedResult(new ImportTaskException(msg.errorMessage)));
		} else {
			importTask.handleTaskFinishedMessage(msg);
		}
		taskListener.taskComplete();
	}

	@Override
	public void cancelTask() {
		// not implemented yet?
	}

	@Override
	public void shutdown() {
	}

	@Override
	public int getLoad() {
		ImportTask task = this.task;
		// An idle runner reports zero load; a busy one reports the worker's active import count
		// for the task's category.
		return task != null ? worker.getActiveImportCount(task.getCategory()) : 0;
	}
}
