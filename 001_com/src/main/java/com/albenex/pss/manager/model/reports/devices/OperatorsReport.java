package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.manager.model.reports.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds together the data from a set of separate operator device reports.
 *
 */
public class OperatorsReport extends Report
{
  private static final long serialVersionUID = 1069194598347315841L;

  /**
   * Transient like the report list, so a deserialized instance starts with analysed false.
   */
  private transient boolean analysed;

  /**
   * Not serialized; after deserialization this holds only the empty list set by the persistence
   * constructor.
   */
  private transient List<OperatorReport> operatorReports;

  /**
   *Constructor for persistence
   * 
   */
  private OperatorsReport()
  {
    this.analysed = false;
    this.operatorReports = new ArrayList<OperatorReport>();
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
   */
  public OperatorsReport(Date startTime, Date endTime, long version)
  {
    super(startTime, endTime, version);
    this.analysed = false;
    this.operatorReports = new ArrayList<OperatorReport>();
  }

  /**
   * Create the operator report holder from a device report.
   * 
   * @param devicesReport
   *          The devices report to break down into operator reports
   * @return The operators report
   */
  public static OperatorsReport create(DevicesReport devicesReport)
  {
    OperatorsReport opr = new OperatorsReport(devicesReport.getStartTime(), devicesReport.getEndTime(), devicesReport.getVersion());
    Map<Long, OperatorReport> map = new HashMap<Long, OperatorReport>();

    for (DeviceReport dr : devicesReport.getDeviceReports())
    {
      for (DeviceInFieldPeriod dip : dr.getInFieldPeriods())
      {
        Long operatorId = dip.getDeviceOperatorId();
        OperatorReport opRep = map.get(operatorId);
        if (opRep == null)
        {
          // The name is taken from the first period seen; addPeriod then keeps updating it from
          // later periods.
          opRep = new OperatorReport(opr.startTime, opr.endTime, opr.version, devicesReport, dip.getDeviceOperatorId(), dip.getDeviceOperatorName());
          map.put(operatorId, opRep);
        }
        opRep.addPeriod(dip);
      }
    }

    opr.operatorReports = new ArrayList<OperatorReport>(map.values());
    // Sorted by operator name, then ID, so the result order does not depend on HashMap iteration
    // order.
    Collections.sort(opr.operatorReports);
    return opr;
  }

  /**
   * Gets all operator reports - has an element per operator that was involved
   * in this time period.
   * 
   * @return The operator reports.
   */
  public List<OperatorReport> getOperatorReports()
  {
    return operatorReports;
  }

  /**
   * Performs analysis on the data report for each operator.
   * 
   */
  public void analyse()
  {
    if (!analysed)
    {
      for (OperatorReport opRep : operatorReports)
      {
        opRep.analyse();
      }
      analysed = true;
    }
  }
}
