/*
 * Base class for one unit of export work. While a subclass is being set up, it registers inputs
 * from other tasks' temp files, progress steps and closeable resources. run checks that required
 * inputs exist, starts the first step, calls doRun and always runs cleanup. On success it then
 * records timing and ends any steps not yet advanced, so the monitor receives this task's full
 * estimate. Video accessors are cached per spec and released with the task.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ExportTask {

	protected static final double FILE_COPYING_RATE = 2.0e7d; 		// bytes per second
	protected static final long FFMPEG_STARTUP_TIME_MS = 150; 		// time to start up ffmpeg - estimate should be worst case
	private static final Log LOG = Log.makeLog();

	/**
	 * ExportTaskCollection.prepare walks these inputs to each generator task, so producers are
	 * scheduled before this task.
	 */
	private List<ExportTempFileReference> inputs = new ArrayList<>();
	private List<ExportProgressStep> progressSteps = new ArrayList<>();
	private final HashMap<ExportVideoFileSpec, ExportVideoFileAccessor> videoAccessors = new HashMap<>();
	protected final List<AutoCloseable> closeables = new ArrayList<>();
	protected final ExportTaskHelper helper;
	protected ExportTaskType type;
	/**
	 * Index of the current progress step. It equals the list size once every step has ended.
	 */
	private int progressPosition = 0;


	protected ExportTask(ExportTaskHelper helper) {
		assert(helper != null);
		this.helper = helper;
	}

	public List<ExportProgressStep> getProgressSteps() {
		return progressSteps;
	}

	public final void run() throws Throwable {
		StopWatch stopWatch = StopWatch.createStarted();
		try {
			for (ExportTempFileReference ref: inputs) {
				if (!ref.isOptional()) {
					// Optional inputs are skipped. A missing required input fails before any
					// progress step starts.
					ref.getTempFile().checkFileExists();
				}
			}
			if (!progressSteps.isEmpty()) {
				LOG.info("Starting task %s", progressSteps.get(0).getMessage());
				progressSteps.get(0).start();
			}
			doRun();
		}
		finally {
			cleanup();
		}
		// This runs only when doRun returned normally. The loop after it ends the remaining steps,
		// reporting their full estimates.
		helper.recordTaskTime(this.type, stopWatch.getMs(), getTranscodedFootageDurationSecs());
		while (progressPosition < progressSteps.size()) advanceProgress();
	}

	protected void cleanup() {
		IoUtil.close(closeables.toArray(new AutoCloseable[closeables.size()]));
		for (ExportVideoFileAccessor accessor: videoAccessors.values()) {
			accessor.close();
		}
	}

	protected abstract void doRun() throws Throwable;

	public long getExportDirSpaceRequired() {
		return 0;
	}

	public List<ExportTempFileReference> getInputs() {
		return inputs;
	}

	protected ExportTempFileLocalReference getLocalRef(ExportTempFile tempFile) {
		ExportTempFileLocalReference ref = tempFile.getLocalReference();
		// The reference is both listed as an input and queued for release, so cleanup frees it
		// even if doRun throws.
		inputs.add(ref);
		closeables.add(ref::release);
		return ref;
	}

	protected ExportTempFileReadableReference getReadableRef(ExportTempFile tempFile) {
		ExportTempFileReadableReference ref = tempFile.getReadableReference();
		inputs.add(ref);
		closeables.add(ref::release);
		return ref;
	}

	protected void addProgressStep(String desc, int total, double timeEstimateInMillis) {
		// Building the step adds its estimate to the monitor's total right away, so all totals are
		// known before any task runs.
		progressSteps.add(new ExportProgressStep(helper.getProgress(), desc, total, (long) timeEstimateInMillis));
	}

	protected void addProgressStep(String desc, double timeEstimateInMillis) {
		progressSteps.add(new ExportProgressStep(helper.getProgress(), desc, 1, (long) timeEstimateInMillis));
	}

	protected ExportProgressStep getCurrentProgressStep() {
		if (progressPosition < progressSteps.size()) {
			return progressSteps.get(progressPosition);
		}
		return null;
	}

	protected void updateProgress(int progress) {
		ExportProgressStep step = getCurrentProgressStep();
		if (step != null) step.updateProgress(progress);
	}

	/**
	 * Ends the current step, then starts the next one if there is one. After the last step, the
	 * method only ends it.
	 */
	protected void advanceProgress() {
		if (progressPosition < progressSteps.size()) {
			progressSteps.get(progressPosition++).end();
		}
		if (progressPosition < progressSteps.size()) {
			progressSteps.get(progressPosition).start();
		}
	}

	/**
	 * Walks back from the current index and resets each step down to index 1, then resets and
	 * restarts step 0. For example, at position 3 it resets steps 3, 2 and 1, then step 0. Each
	 * reset withdraws what that step reported to the monitor.
	 */
	protected void resetProgress() {
		while (progressPosition > 0) {
			if (progressPosition < progressSteps.size()) {
				progressSteps.get(progressPosition).reset();
			}
			progressPosition--;
		}
		ExportProgressStep step = getCurrentProgressStep();
		if (step != null) {
			step.reset();
			step.start();
		}
	}

	protected int getPercentageProgress() {
		ExportProgressStep step = getCurrentProgressStep();
		if (step != null) return step.getPercentProgress();
		return 0;
	}

	protected File getExportTempFile(String name, String extension) {
		File f = helper.getExportTempFile(name, extension);
		if (helper.getLogic().getInitSettings().deleteExportTempDirs()) {
			// The file is deleted at cleanup only when the init settings ask for it; otherwise it
			// is left in place.
			closeables.add(f::delete);
		}
		return f;
	}

	protected ExportFfmpegCommand mkFfmpegCommand() {
		return new ExportFfmpegCommand(this, helper);
	}


	protected ProgressMonitor makeProgressMonitor() {
		return new ProgressMonitor() {
			@Override
			public void updateProgress(int progress) {
				ExportTask.this.updateProgress(progress);
			}
			@Override
			public void nextStep() {
				ExportTask.this.advanceProgress();
			}
		};
	}

	protected ProcessUtils.FilterFactory[] filterFactories(ProcessUtils.FilterFactory progressMatcherFactory) {
		// The array has one element when a factory is given and is empty otherwise.
		ProcessUtils.FilterFactory[] factories = new ProcessUtils.FilterFactory[(progressMatcherFactory == null)? 0 : 1];
		if (progressMatcherFactory != null) factories[0]= progressMatcherFactory;
		return factories;
	}

	protected int run(ProcessCommand cmd, ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories, Sandbox sandbox) throws InterruptedException, IOException {
		LOG.info("Running: " + cmd.toCommand());
		// The child process is terminated if this thread is interrupted while waiting for it.
		cmd.setTerminateOnInterruptedException(true);
		int result = ProcessUtils.execForeground(cmd, stdoutFilterFactories, stderrFilterFactories, true, true, true, sandbox);
		LOG.info("Result of run (" + cmd.toCommand() + ")=" + result);
		return result;
	}

	protected void checkOutputFile(File file) throws IOException {
		// A final file must exist, be greater than zero in length, and be readable.
		if (!file.exists()) throw new FileNotFoundException(file.getPath());
		if (file.length() <= 0) throw new FileNotFoundException("Empty output file: " + file.getPath());

		// Reading one byte checks that the file can be read. A failure to open or read throws
		// IOException.
		InputStream is = new FileInputStream(file);
		try {
			is.read();
		}
		finally {
			IoUtil.close(is);
		}
		LOG.info("File %s exists and has positive length and can be read", file.getPath());
	}

	public ExportVideoFileAccessor accessVideo(ExportVideoFileSpec videoSpec) throws FileStoreUnavailableException, IOException {
		ExportVideoFileAccessor accessor = videoAccessors.get(videoSpec);
		// Specs that are equal by equals and hashCode share one accessor. Its close is also
		// registered for cleanup.
		if (accessor == null) {
			accessor = new ExportVideoFileAccessor(helper, videoSpec);
			closeables.add(accessor::close);
			videoAccessors.put(videoSpec, accessor);
		}
		return accessor;
	}

	protected double getTranscodedFootageDurationSecs() {
		return 0;
	}

	public ExportTaskHelper getHelper() {
		return helper;
	}


}
