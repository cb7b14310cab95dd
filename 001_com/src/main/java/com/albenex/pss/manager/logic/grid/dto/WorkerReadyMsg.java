package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.export.HardwareAccelerationError;

/**
 * WorkerReadyMsg sent when grid worker reckons it can start accepting work
 */
public class WorkerReadyMsg {
	/**
	 * True if the worker determined h/w accel was usable
	 */
	public boolean usingHwAccel;
	/**
	 * What went wrong when trying to initialise h/w accel
	 */
	public HardwareAccelerationError errorHwAccel;

	@Override
	public String toString() {
		// errorHwAccel may be null and is then printed as "null".
		return String.format("WorkerReadyMsg [usingHwAccel=%s, errorHwAccel=%s]", usingHwAccel, errorHwAccel);
	}
}
