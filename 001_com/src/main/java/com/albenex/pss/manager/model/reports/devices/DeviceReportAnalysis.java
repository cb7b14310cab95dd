/*
 * Holds the totals computed by DeviceReport.analyse: the number of in-field periods, the number of
 * stops after recording, and time sums that analyse has already divided by 60000. Instances can be
 * merged field by field to give totals across several reports or days.
 */
package com.albenex.pss.manager.model.reports.devices;

public class DeviceReportAnalysis {

	private int fieldTripCount;
	private long timeInField;
	private long timeRecording;
	private long timeLostDeviceIdle;
	private long timeLostNoBattery;
	private long timeLostNoVideo;
	private long timeLostOther;
	private long timeWithLowBattery;
	private long timeInFieldWithLowBattery;
	private long timeInDeadBattery;
	private long timeLostMediaFull;
	private int userStops;
	/**
	 * These three overlapping totals are clipped to the analysed report's window, unlike the
	 * matching unclipped totals above.
	 */
	private long overlappingTimeInField;
	private long overlappingTimeRecording;
	private long overlappingTimeDeviceIdle;
	
	/**
	 * All totals start at zero; analyse then fills them through the setters.
	 */
	public DeviceReportAnalysis() {}
	
	/**
	 * Sums the given analyses into a new instance; with no arguments it stays all zero.
	 */
	public DeviceReportAnalysis(DeviceReportAnalysis... analyses) {
		
		for(DeviceReportAnalysis analysis: analyses) {
			add(analysis);
		}
	}
	
	/**
	 * Adds every field in place and returns this, so calls can be chained. Because each value was
	 * truncated before adding, two analyses of 90000 each sum to 1 + 1 = 2, whereas 180000
	 * analysed at once would give 3.
	 */
	public DeviceReportAnalysis add(DeviceReportAnalysis analysis) {
		fieldTripCount += analysis.fieldTripCount;
		timeInField += analysis.timeInField;
		timeRecording += analysis.timeRecording;
		timeLostDeviceIdle += analysis.timeLostDeviceIdle;
		timeLostNoBattery += analysis.timeLostNoBattery;
		timeLostNoVideo += analysis.timeLostNoVideo;
		timeLostMediaFull += analysis.timeLostMediaFull;
		timeLostOther += analysis.timeLostOther;
		timeWithLowBattery += analysis.timeWithLowBattery;
		timeInFieldWithLowBattery += analysis.timeInFieldWithLowBattery;
		timeInDeadBattery += analysis.timeInDeadBattery;
		userStops += analysis.userStops;
		overlappingTimeInField += analysis.overlappingTimeInField;
		overlappingTimeRecording += analysis.overlappingTimeRecording;
		overlappingTimeDeviceIdle += analysis.overlappingTimeDeviceIdle;
		
		return this;
	}

	public int getFieldTripCount() {
		return fieldTripCount;
	}

	public void setFieldTripCount(int fieldTripCount) {
		this.fieldTripCount = fieldTripCount;
	}

	public long getTimeInField() {
		return timeInField;
	}

	public void setTimeInField(long timeInField) {
		this.timeInField = timeInField;
	}

	public long getTimeRecording() {
		return timeRecording;
	}

	public void setTimeRecording(long timeRecording) {
		this.timeRecording = timeRecording;
	}

	public long getTimeLostDeviceIdle() {
		return timeLostDeviceIdle;
	}

	/**
	 * The parameter name differs from the field, but it sets the device-idle total that analyse
	 * fills from the not-started and user-stop states.
	 */
	public void setTimeLostDeviceIdle(long timeLostSwitchedOff) {
		this.timeLostDeviceIdle = timeLostSwitchedOff;
	}

	public long getTimeLostNoBattery() {
		return timeLostNoBattery;
	}

	public void setTimeLostNoBattery(long timeLostNoBattery) {
		this.timeLostNoBattery = timeLostNoBattery;
	}

	public long getTimeLostNoVideo() {
		return timeLostNoVideo;
	}

	public void setTimeLostNoVideo(long timeLostNoVideo) {
		this.timeLostNoVideo = timeLostNoVideo;
	}

	public long getTimeLostOther() {
		return timeLostOther;
	}

	public void setTimeLostOther(long timeLostOther) {
		this.timeLostOther = timeLostOther;
	}

	public long getTimeWithLowBattery() {
		return timeWithLowBattery;
	}

	public void setTimeWithLowBattery(long timeWithLowBattery) {
		this.timeWithLowBattery = timeWithLowBattery;
	}

	public long getTimeInFieldWithLowBattery() {
		return timeInFieldWithLowBattery;
	}

	/**
	 * Sets the in-field low-battery total, which analyse takes from the overlap of low-battery
	 * periods with in-field periods.
	 */
	public void setTimeInFieldWithLowBattery(long timeWithLowBatteryFieldTime) {
		this.timeInFieldWithLowBattery = timeWithLowBatteryFieldTime;
	}

	public long getTimeInDeadBattery() {
		return timeInDeadBattery;
	}

	public void setTimeInDeadBattery(long timeInDeadBattery) {
		this.timeInDeadBattery = timeInDeadBattery;
	}

	public long getTimeLostMediaFull() {
		return timeLostMediaFull;
	}

	public void setTimeLostMediaFull(long timeLostMediaFull) {
		this.timeLostMediaFull = timeLostMediaFull;
	}

	public int getUserStops() {
		return userStops;
	}

	public void setUserStops(int userStops) {
		this.userStops = userStops;
	}

	public long getOverlappingTimeInField() {
		return overlappingTimeInField;
	}

	public void setOverlappingTimeInField(long overlappingTimeInField) {
		this.overlappingTimeInField = overlappingTimeInField;
	}

	public long getOverlappingTimeRecording() {
		return overlappingTimeRecording;
	}

	public void setOverlappingTimeRecording(long overlappingTimeRecording) {
		this.overlappingTimeRecording = overlappingTimeRecording;
	}

	public long getOverlappingTimeDeviceIdle() {
		return overlappingTimeDeviceIdle;
	}

	public void setOverlappingTimeDeviceIdle(long overlappingTimeDeviceIdle) {
		this.overlappingTimeDeviceIdle = overlappingTimeDeviceIdle;
	}
}
