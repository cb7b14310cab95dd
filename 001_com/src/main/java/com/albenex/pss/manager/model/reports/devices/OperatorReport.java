package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.manager.model.reports.Report;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The report on a single operator - gathers all the periods they had any
 * cameras assigned to them.
 *
 */
public class OperatorReport extends Report implements Comparable<OperatorReport>
{
  private static final Log LOG = Log.makeLog();

  private static final long serialVersionUID = 2071322640454723225L;

  private Long operatorId;
  private String operatorName;
  private List<DeviceInFieldPeriod> inFields = new ArrayList<DeviceInFieldPeriod>();

  /**
   * Not serialized, so after deserialization this is null and analyse() will fail until a report
   * is supplied again.
   */
  private transient DevicesReport devicesReport;

  /**
   * All derived fields below are transient, so a deserialized report recomputes them on first
   * access.
   */
  private transient boolean analysed = false;
  private transient List<Date> days;
  private transient Map<Date, List<DeviceReport>> dayReportMap;
  private transient DeviceReportAnalysis analysis;
  private transient Double userStopsPerTrip;

  /**
   * Constructor for persistence
   *
   */
  private OperatorReport()
  {
  }

  /**
   * Constructor
   * 
   * @param startTime
   *          The start time
   * @param endTime
   *          The end time
   * @param version
   *          The version of the data at the time the report was created.
   * @param dr
   *          The devices report of which this is part.
   * @param operatorId
   *          The operator ID
   * @param operatorName
   *          The operator name
   */
  public OperatorReport(Date startTime, Date endTime, long version, DevicesReport dr, Long operatorId, String operatorName)
  {
    super(startTime, endTime, version);
    this.devicesReport = dr;
    this.operatorId = operatorId;
    this.operatorName = operatorName;
    if (operatorId == null || StringUtil.isEmpty(operatorName))
    {
      LOG.warn("Null values for operator: OpId=%s, OpName='%s'", operatorId, operatorName);
    }
  }

  @Override
  public String toString()
  {
    return String.format("OperatorReport[%s]", operatorName);
  }

  /**
   * Add a new in-field period to this report
   * 
   * @param dip
   *          The in-field period to add
   */
  public void addPeriod(DeviceInFieldPeriod dip)
  {
    inFields.add(dip);
    // Each added period overwrites the name, so the last period added decides the name shown and
    // used for sorting.
    operatorName = dip.getDeviceOperatorName(); // Make sure we have the name
                                                // in odd case we didn't before
  }

  public DeviceReportAnalysis getAnalysis()
  {
    analyse();
    return analysis;
  }

  /**
   * Analyse the data in this operator report
   */
  public void analyse()
  {
    if (!analysed)
    {
      // Gather together all the data this operator had in full device reports.
      Map<String, DeviceReport> opDeviceReports = new HashMap<String, DeviceReport>();
      for (DeviceInFieldPeriod inField : inFields)
      {
        String deviceId = inField.getDeviceId();
        String deviceSerial = inField.getDeviceSerial();
        // Each in-field period's device is expected to have a full report in devicesReport; a
        // missing one would fail on the dereference below.
        DeviceReport fullDeviceReport = devicesReport.getDeviceReport(deviceId);

        // Find or create the operator version of the device report
        DeviceReport opDeviceReport = opDeviceReports.get(deviceId);
        if (opDeviceReport == null)
        {
          opDeviceReport = new DeviceReport(deviceId, deviceSerial, fullDeviceReport.getDeviceName(), startTime, endTime, version);
          // Keyed by the full report's device ID, which must equal the in-field period's device ID
          // for the lookup above to find it again.
          opDeviceReports.put(fullDeviceReport.getDeviceId(), opDeviceReport);
        }

        // Add the data from the full device report, for this in-field period,
        // to
        // the operator version of the device report.
        opDeviceReport.copyPeriodsFrom(fullDeviceReport, inField.getStartTime(), inField.getEndTime());
      }

      // Create the map from day to list of operator device reports.
      dayReportMap = new HashMap<Date, List<DeviceReport>>();
      for (DeviceReport dr : opDeviceReports.values())
      {
        // The device report must be analysed before its days and day reports can be read.
        dr.analyse();

        for (Date day : dr.getDays())
        {
          DeviceReport drDay = dr.getDayReport(day);
          // Days with no day report are skipped, so a day appears in the map only if at least one
          // device has data for it.
          if (drDay != null)
          {
            List<DeviceReport> dayDrs = dayReportMap.get(day);
            if (dayDrs == null)
            {
              dayDrs = new ArrayList<DeviceReport>();
              dayReportMap.put(day, dayDrs);
            }
            dayDrs.add(drDay);
          }
        }
      }
      // Days are sorted ascending so callers can list them in date order.
      days = new ArrayList<Date>(dayReportMap.keySet());
      Collections.sort(days);

      analysis = new DeviceReportAnalysis();
      for (DeviceReport dr : opDeviceReports.values())
      {
        analysis.add(dr.getAnalysis());
      }

      // Floating-point division: with zero field trips the result is NaN or Infinity rather than
      // an exception, e.g. 5 stops / 0 trips gives Infinity.
      userStopsPerTrip = (double) analysis.getUserStops() / analysis.getFieldTripCount();

      analysed = true;
    }
  }

  public Long getOperatorId()
  {
    return operatorId;
  }

  public String getOperatorName()
  {
    return operatorName;
  }

  public List<Date> getDays()
  {
    analyse();
    return days;
  }

  public List<DeviceReport> getDayReports(Date day)
  {
    analyse();
    // Returns null for a day with no data.
    return dayReportMap.get(day);
  }

  public double getUserStopsPerTrip()
  {
    analyse();
    return userStopsPerTrip;
  }

  @Override
  public int compareTo(OperatorReport o)
  {
    // Orders by name, then ID for operators sharing a name; a null name or ID throws here.
    int result = operatorName.compareTo(o.operatorName);
    if (result == 0)
    {
      result = operatorId.compareTo(o.operatorId);
    }
    return result;
  }
}
