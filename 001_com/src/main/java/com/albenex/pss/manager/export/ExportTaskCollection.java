package com.albenex.pss.manager.export;

import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds requested output tasks and orders them so each task runs after the tasks producing its
 * inputs.
 */
public class ExportTaskCollection {

	private static Log LOG = Log.makeLog();

	private List<ExportTask> topLevelTasks = new ArrayList<>();
	private HashSet<ExportTask> allTasks = new HashSet<>();
	private List<ExportTask> executionOrder = new ArrayList<>();
	private long outputDirSpaceRequired = 0L;


	public void addTask(ExportTask task) {
		topLevelTasks.add(task);
	}

	public void prepare() {
		// Determine order of task execution, and space requirements, from list of output tasks
		for (ExportTask task: topLevelTasks) {
			prepare(task);
		}

		prepareProgressMessages();
	}

	public long getOutputDirSpaceRequired() {
		return outputDirSpaceRequired;
	}

	public void run() throws Throwable {
		// Execute all tasks
		for (ExportTask task: executionOrder) {
			task.run();
		}
		dumpProgressStats();

	}

	private void prepare(ExportTask task) {
		// A task already seen is skipped, so shared inputs run once and their space is counted
		// once.
		if (!allTasks.add(task)) return;

		// Prepare all of the input tasks
		for (ExportTempFileReference input: task.getInputs()) {
			// Depth first: generators are added before the task using their output.
			prepare(input.getTempFile().getGenerator());
		}

		// Now that all inputs have been processed, we can add this task to the list
		executionOrder.add(task);

		// Add on any export dir resources required
		outputDirSpaceRequired += task.getExportDirSpaceRequired();
	}


	private void prepareProgressMessages() {
		// Want to rename progress steps with identical messages with
		//   a trailing (n/m) to indicated step position in sequence
		HashMap<String, Integer> totalMessages = new HashMap<>();
		HashMap<String, Integer> countMessages = new HashMap<>();

		// First, get count of steps for each message
		forEachProgressStep((step) -> totalMessages.merge(step.getMessage(), 1, (a,b) -> a + b));

		// Now, if the message has > 1 step, add a trailing (n/m) to the message
		forEachProgressStep((step) -> {
			int total = totalMessages.get(step.getMessage());
			if (total > 1) {
				// n follows execution order; three steps named "Copy" become "Copy (1/3)" to "Copy
				// (3/3)".
				int n = countMessages.merge(step.getMessage(), 1, (a,b) -> a + b);
				step.setMessage(step.getMessage() + " (" + n + "/" + total + ")");
			}
		});
	}



	private void forEachProgressStep(Consumer<ExportProgressStep> consumer) {
		for (ExportTask task: executionOrder) {
			task.getProgressSteps().forEach(consumer);
		}
	}


	private void dumpProgressStats() {
		LOG.info("Export progress steps:");
		forEachProgressStep((s) -> LOG.info(s.stats()));
	}


	public HashSet<ExportTask> getAllTasks() {
		return allTasks;
	}




}
