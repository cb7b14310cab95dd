/*
 * Mutable public holder for recorded time per task type, processed footage seconds and target
 * resolution.
 */
package com.albenex.pss.manager.export;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

public class TaskMetrics {

	public Map<ExportTaskType, Long> recordedTaskTime = new HashMap<>();
	public double footageProcessedSecs;
	public Dimension targetResolution;
}
