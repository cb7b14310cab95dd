/*
 * Keeps one device's periods for a report window in three sorted lists: in-field, low-battery and
 * all other states. On first analysis it sums their durations into a cached DeviceReportAnalysis;
 * most totals count only the parts of state periods that overlap an in-field period. The same pass
 * can also split every period into per-day DeviceReports, keyed by start-of-day, and each of those
 * is analysed without splitting further. getAnalysis, getDays and getDayReport(String) trigger
 * analysis lazily, and the analysed flag is never cleared, so periods added after the first
 * analysis are not counted.
 */
package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.reports.AuditReportEntry;
import com.albenex.pss.manager.model.reports.Report;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SortedList;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceReport extends Report {

	private static final Log LOG = Log.makeLog();
	private static final long serialVersionUID = 762575238967171997L;
	/**
	 * Parses day strings for getDayReport(String) using the default locale and time zone, giving a
	 * Date at the start of that day.
	 */
	private static final DateFormat DF_DATE = new SimpleDateFormat("dd-MMM-yyyy");
	
	private String deviceId;
	private String deviceSerial;
	private String deviceName;
	/**
	 * addPeriod keeps each of these lists free of duplicates; getSubList and the walk in analyse
	 * rely on the order the comparators impose.
	 */
	private SortedList<DevicePeriod> lowBatteryPeriods = new SortedList<DevicePeriod>(DevicePeriod.DEFAULT_COMPARATOR);
	private SortedList<DeviceInFieldPeriod> inFieldPeriods = new SortedList<DeviceInFieldPeriod>(DeviceInFieldPeriod.DEFAULT_COMPARATOR);
	private SortedList<DevicePeriod> periods = new SortedList<DevicePeriod>(DevicePeriod.DEFAULT_COMPARATOR);
	/**
	 * Only read and written through its accessors; analyse does not use it.
	 */
	private int batteryFailCount = 0;
	
	/**
	 * The transient fields are not serialized, so after deserialization analysed is false and the
	 * analysis is rebuilt on first use, while auditEntries stays null until set again.
	 */
	private transient List<AuditReportEntry> auditEntries;
	private transient boolean analysed = false;	
	private transient DeviceReportAnalysis analysis;
	private transient List<Date> days;
	private transient Map<Date, DeviceReport> dayReports;

	public DeviceReport(String deviceId, String deviceSerial, String deviceName, Date startTime, Date endTime, long version) {
		super(startTime, endTime, version);
		this.deviceId = deviceId;
		this.deviceSerial = deviceSerial;
		this.deviceName = deviceName;
	}
	
	DeviceReport() {}
	
	@Override
	public String toString() {
		String s;
		
		s = String.format(
			"DeviceReport[%s/%s, %s to %s]", 
			deviceId, deviceName, startTime, endTime
			);
		
		return s;
	}
	
	/**
	 * In-field takes precedence over low-battery, so a period that is both goes only to
	 * inFieldPeriods; an in-field period must be a DeviceInFieldPeriod or the cast throws.
	 */
	public void addPeriod(DevicePeriod period) {
		if(period.isInField()) {
			if(!inFieldPeriods.contains(period))
				inFieldPeriods.add((DeviceInFieldPeriod) period);
		}
		else if(period.isLowBattery()) {		
			if(!lowBatteryPeriods.contains(period))
				lowBatteryPeriods.add(period);
		}	
		else if(!periods.contains(period)) {
			periods.add(period);
		}
	}
	
	public void setAuditEntries(List<AuditReportEntry> entries) {
		auditEntries = entries;
	}
	
	public void setBatteryFailCount(int batteryFailCount) {
		this.batteryFailCount = batteryFailCount;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public String getDeviceSerial() {
		return deviceSerial;
	}	
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public List<DevicePeriod> getBatteryLowPeriods() {
		return lowBatteryPeriods;
	}
	
	public List<DeviceInFieldPeriod> getInFieldPeriods() {
		return inFieldPeriods;
	}
	
	public List<DevicePeriod> getPeriods() {
		return periods;
	}
	
	public int getBatteryFailCount() {
		return batteryFailCount;
	}
	
	public List<AuditReportEntry> getAuditEntries() {
		return auditEntries;
	}
	
	public String getFilename() {
		return Device.getDeviceDirName(deviceId);
	}
	
	public String getSlug() {
		// For example, a serial "AB:CD 12" gives the slug "ABCD_12".
		return deviceSerial.replace(":", "").replace(" ", "_");
	}
	
	public DeviceReportAnalysis getAnalysis() {
		return analyse();
	}
	
	public List<Date> getDays() {
		analyse();
		return days;
	}
	
	/**
	 * Does not call analyse, so dayReports must already have been built by analyse(true), and the
	 * key must equal the exact start-of-day Date produced by DateUtil.startOfDay.
	 */
	public DeviceReport getDayReport(Date date) {
		return dayReports.get(date);
	}
	
	public DeviceReport getDayReport(String dateStr) {
		
		analyse();
		
		try {
			Date d = DF_DATE.parse(dateStr);
			return getDayReport(d);
		}
		catch (ParseException px) {
			LOG.error(px, "Error parsing dateString: %s", dateStr);
			return null;
		}
	}

	public DeviceReportAnalysis analyse() {
		return analyse(true);
	}
	
	/**
	 * With createDayReports false, days and dayReports are left unset; this is how day reports are
	 * analysed, so they never split themselves again.
	 */
	public DeviceReportAnalysis analyse(boolean createDayReports) {
		if(!analysed) {
		
			long timeInField = 0;
			long timeRecording = 0;
			long timeLostDeviceIdle = 0;
			long timeLostNoBattery = 0;
			long timeLostNoVideo = 0;
			long timeLostOther = 0;
			long timeWithLowBattery = 0;
			long timeInDeadBattery = 0;
			long timeInFieldWithLowBattery = 0;
			long timeLostMediaFull = 0;
			int userStops = 0;
			long overlappingTimeInField = 0;
			long overlappingTimeRecording = 0;
			long overlappingTimeDeviceIdle = 0;

			DeviceInFieldPeriod inField = null;
			int inFieldIndex = -1;
			
			// Two totals are kept: the full durations, and getOverlap clipped to this report's own
			// startTime and endTime.
			for(DeviceInFieldPeriod period : inFieldPeriods) {
				timeInField += period.getDuration();
				overlappingTimeInField += period.getOverlap(startTime, endTime);
			}

			for(DevicePeriod period : lowBatteryPeriods) {
				timeWithLowBattery += period.getDuration();
				
				// This break relies on the in-field list order: once one in-field period starts
				// after the low-battery period, later ones are taken not to overlap it.
				for(DeviceInFieldPeriod period2 : inFieldPeriods) { 
					if(period2.startsAfter(period))
						break;

					if(period2.endsBefore(period))
						continue;
					
					timeInFieldWithLowBattery += period2.getOverlap(period);
				}
			}

			// Only periods that overlap an in-field period update lastState, so a stop is compared
			// with the last in-field state before it.
			DevicePeriod.DeviceState lastState = null;
			
			// The state periods and inFieldPeriods are walked together with one shared cursor
			// (inField, inFieldIndex), so each in-field period is passed only once.
			l2: for (DevicePeriod period : periods) {
				
				long dur;
				long overlapDur;
				
				// advance to the first in-field period that does not end before the current period
				while(true) {
					
					if(inField != null) {
						// if inField starts after the current period, then we are not in-field.  
						if(inField.startsAfter(period)) {
							// The current state period ends before this in-field period, so it
							// adds nothing and lastState is left unchanged.
							continue l2;
						}
						
						if(!inField.endsBefore(period)) {
							break;
						}
					}
					
					inField = null;
					inFieldIndex++;
					
					// no more in-field periods to check
					if(inFieldIndex == inFieldPeriods.size()) {
						// Once the in-field periods run out, every remaining state period is
						// skipped.
						break l2;
					}
					
					inField = inFieldPeriods.get(inFieldIndex);
				}
				
				// dur is the part of the state period that overlaps the in-field period;
				// overlapDur is that part further clipped to the report window.
				dur = inField.getOverlap(period);
				overlapDur = inField.getOverlap(period, startTime, endTime);
				
				switch(period.getState()) {
					
				case NOT_STARTED:
					
					timeLostDeviceIdle += dur;
					overlappingTimeDeviceIdle += overlapDur;
					break;
					
					
				case USER_STOPPED:
				case SYSTEM_STOPPED_USER_SHUTDOWN:
				case USER_SHUTDOWN:
				case USER_PLAYBACK:
					// Counts only stops that directly follow recording: RECORDING then
					// USER_STOPPED gives 1, but RECORDING, NOT_STARTED, USER_STOPPED gives 0.
					if(lastState == DevicePeriod.DeviceState.RECORDING)
						userStops++;
					
					timeLostDeviceIdle += dur;
					overlappingTimeDeviceIdle += overlapDur;
					break;
					
				case PRERECORDING:
				case RECORDING:
					timeRecording += dur;
					overlappingTimeRecording += overlapDur;
					break;
					
				// The loss categories from here on have no window-clipped total.
				case SYSTEM_STOPPED_NO_VIDEO:
					timeLostNoVideo += dur;
					break;
					
				case SYSTEM_STOPPED_BATTERY_LOW:
				case SYSTEM_SHUTDOWN_LOW_BATTERY:
					timeLostNoBattery += dur;
					break;
					
				case SYSTEM_STOPPED_ERR:
				case SYSTEM_STOPPED_OTHER:
				case SYSTEM_STOPPED_OK:
				case SYSTEM_FAILURE:
					timeLostOther += dur;
					break;
					
				case SYSTEM_STOPPED_MEDIA_FULL:
					timeLostMediaFull += dur;
					break;
					
				default:
					break;
				}
				
				lastState = period.getState();
			}
			
			// Dead-battery time uses whole durations, whether or not the device was in the field.
			for(DevicePeriod period : periods) {
				
				if(period.getState() == DevicePeriod.DeviceState.SYSTEM_SHUTDOWN_LOW_BATTERY) {
					timeInDeadBattery += period.getDuration();
				}
			}
			
			analysis = new DeviceReportAnalysis();
			
			analysis.setFieldTripCount(inFieldPeriods.size());
			// Integer division drops the remainder, so a total of 150000 is stored as 2.
			analysis.setTimeInField(timeInField / 60000);
			analysis.setTimeRecording(timeRecording / 60000);
			analysis.setTimeLostDeviceIdle(timeLostDeviceIdle / 60000);
			analysis.setTimeLostNoBattery(timeLostNoBattery / 60000);
			analysis.setTimeLostNoVideo(timeLostNoVideo / 60000);
			analysis.setTimeLostMediaFull(timeLostMediaFull / 60000);
			analysis.setTimeLostOther(timeLostOther / 60000);
			analysis.setTimeWithLowBattery(timeWithLowBattery / 60000);
			analysis.setTimeInFieldWithLowBattery(timeInFieldWithLowBattery / 60000);
			analysis.setTimeInDeadBattery(timeInDeadBattery / 60000);
			analysis.setUserStops(userStops);
			analysis.setOverlappingTimeInField(overlappingTimeInField / 60000);
			analysis.setOverlappingTimeRecording(overlappingTimeRecording / 60000);
			analysis.setOverlappingTimeDeviceIdle(overlappingTimeDeviceIdle / 60000);
			
			if(createDayReports) {
				dayReports = new HashMap<Date, DeviceReport>();
				// The same period object can land in several day reports; each day report's own
				// start and end clip its overlapping totals.
				populateDayReports(dayReports, periods);
				populateDayReports(dayReports, inFieldPeriods);
				populateDayReports(dayReports, lowBatteryPeriods);
				
				for(DeviceReport dayReport : dayReports.values())
					dayReport.analyse(false);
				
				// Sorted ascending so callers get the days in order.
				days = new ArrayList<Date>(dayReports.keySet());
				Collections.sort(days);
			}
			
			analysed = true;
		}
		
		return analysis;
	}
	
	/**
	 * Walks each period one day at a time, from the start of the day containing its start time for
	 * as long as that day begins before its end. A period running from 22:00 to 02:00 the next
	 * morning is therefore added whole to both days' reports, and a report is created for a day
	 * the first time it is needed.
	 */
	private void populateDayReports(Map<Date, DeviceReport> dayReports, List<? extends DevicePeriod> periods) {

		Date nextDay;
		
		for(DevicePeriod period : periods) {
			for(
				Date day = DateUtil.startOfDay(period.getStartTime()); 
				DateUtil.isBefore(day, period.getEndTime()); 
				day = nextDay ) {
			
				nextDay = DateUtil.startOfNextDay(day);
			
				DeviceReport dayReport = dayReports.get(day);
				
				if(dayReport == null) {
					dayReport = new DeviceReport(deviceId, deviceSerial, deviceName, day, nextDay, version);
					dayReports.put(day, dayReport);
				}
	
				dayReport.addPeriod(period);
			}
		}
	}
	
	public List<DevicePeriod> getPeriods(Date startTime, Date endTime) {
		return getSubList(periods, startTime, endTime);
	}
	
	public List<DevicePeriod> getLowBatteryPeriods(Date startTime, Date endTime) {
		return getSubList(lowBatteryPeriods, startTime, endTime);
	}
	
	public List<DeviceInFieldPeriod> getInFieldPeriods(Date startTime, Date endTime) {
		return getSubList(inFieldPeriods, startTime, endTime);
	}
	
	public boolean isEmpty() {
		return periods.isEmpty() && inFieldPeriods.isEmpty() && lowBatteryPeriods.isEmpty();
	}
	
	/**
	 * Takes the first period that ends after start, up to but not including the first later one
	 * that starts at or after end. For periods 1-3, 4-6 and 7-9 with the window 2..4, that is
	 * index 0 up to index 1. The result is a subList view when it is not empty.
	 */
	private static <T extends DevicePeriod> List<T> getSubList(List<T> periods, Date start, Date end) {
		int startIndex = -1;
		int endIndex = periods.size();
		
		for(int p=0; p<periods.size(); p++) {
			
			DevicePeriod period = periods.get(p);
			
			if(DateUtil.isAfter(period.getEndTime(), start)) {
				if(!DateUtil.isBefore(period.getStartTime(), end)) {
					endIndex = p;
					break;
				}
				
				if(startIndex == -1)
					startIndex = p;
			}
		}
		
		if(startIndex == -1) {
			return Collections.emptyList();
		}
		
		return periods.subList(startIndex, endIndex);
	}
	
	/**
	 * Goes through addPeriod so that classification and duplicate checks apply; periods are copied
	 * whole, not clipped to the window.
	 */
	public void copyPeriodsFrom(DeviceReport copyFrom, Date startTime, Date endTime) {
		
		for(DevicePeriod period : copyFrom.getPeriods(startTime, endTime))
			addPeriod(period);

		for(DevicePeriod period : copyFrom.getLowBatteryPeriods(startTime, endTime))
			addPeriod(period);
		
		for(DevicePeriod period : copyFrom.getInFieldPeriods(startTime, endTime))
			addPeriod(period);
		
	}

	/**
	 * Scans backwards from the end and returns the last entry, in list order, whose timestamp is
	 * before endTime, or null if there is none. It needs setAuditEntries to have been called
	 * first.
	 */
	public AuditReportEntry findLogEntryBefore(Date endTime) {
		for(int e = auditEntries.size(); --e >= 0; ) {
			AuditReportEntry entry = auditEntries.get(e);
			
			if(DateUtil.isBefore(entry.getTimestamp(), endTime))
				return entry;
		}
		
		return null;
	}
}
