/*
 * Collects one DeviceReport per device and derives report-wide results from them: per-device
 * analysis, whether two loss columns are hidden, and the operators report. analyse is guarded by a
 * transient flag, so after it completes, later calls on the same instance do nothing.
 * getOperatorsReport triggers analyse, while getOperatorReports reads whatever analyse left.
 */
package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.manager.model.reports.AuditReportEntry;
import com.albenex.pss.manager.model.reports.Report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesReport extends Report {
    private static final long serialVersionUID = -7473204643514316324L;
    private List<DeviceReport> deviceReports = new ArrayList<DeviceReport>();
    /**
     * The hide flags start true and analyse only clears them; unlike the transient fields they are
     * serialised.
     */
    private boolean hideNoVideoColumn = true;
    private boolean hideOtherColumn = true;
    private transient boolean analysed = false;
    private transient Map<String, DeviceReport> deviceReportMap = new HashMap<>();
    private transient OperatorsReport operatorsReport = null;

    public DevicesReport() {
    }

    public DevicesReport(Date startDate, Date endDate, long version) {
        super(startDate, endDate, version);
    }

    public DeviceReport getDeviceReport(String deviceId) {
        // The map is filled by addDeviceReport, not by analyse(); after deserialisation it is
        // rebuilt from deviceReports.
        return getDeviceReportMap().get(deviceId);
    }

    /**
     * A later report with the same device id replaces the earlier one in the map, while both stay
     * in the list.
     */
    private Map<String, DeviceReport> getDeviceReportMap() {
        if (deviceReportMap == null) {
            deviceReportMap = new HashMap<>();
            for (DeviceReport report : deviceReports) {
                deviceReportMap.put(report.getDeviceId(), report);
            }
        }
        return deviceReportMap;
    }

    public OperatorsReport getOperatorsReport() {
        analyse();
        return operatorsReport;
    }

    public void addDeviceReport(DeviceReport deviceReport) {
        deviceReports.add(deviceReport);
        getDeviceReportMap().put(deviceReport.getDeviceId(), deviceReport);
    }

    public List<DeviceReport> getDeviceReports() {
        return deviceReports;
    }

    public List<OperatorReport> getOperatorReports() {
        return operatorsReport.getOperatorReports();
    }

    public Object getOperatorReport(Long operatorId) {
        for (OperatorReport opReport : getOperatorReports()) {
            if (opReport.getOperatorId().equals(operatorId)) {
                return opReport;
            }
        }
        return null;
    }

    public boolean isHideNoVideoColumn() {
        return hideNoVideoColumn;
    }

    public boolean isHideOtherColumn() {
        return hideOtherColumn;
    }

    public void analyse() {
        if (!analysed) {
            for (DeviceReport report : deviceReports) {
                report.analyse();
                DeviceReportAnalysis analysis = report.getAnalysis();
                // Devices with no time in the field are skipped, avoiding a division by zero.
                // Example: 40,000 ms lost to no video out of 3,600,000 ms in the field is about
                // 1.1%, above 1%, so that column is shown.
                if (analysis.getTimeInField() > 0) {
                    if (hideNoVideoColumn
                            && (double) analysis.getTimeLostNoVideo() / analysis.getTimeInField() > 0.01) {
                        hideNoVideoColumn = false;
                    }
                    if (hideOtherColumn && (double) analysis.getTimeLostOther() / analysis.getTimeInField() > 0.01) {
                        hideOtherColumn = false;
                    }
                }
            }
            // Created only after the loop, so each device report has been analysed by then.
            operatorsReport = OperatorsReport.create(this);
            operatorsReport.analyse();
            analysed = true;
        }
    }

    /**
     * Looks up the stored report with the same device id and takes its log entry before the given
     * report's end time, falling back to its first audit entry; returns null when there is none.
     */
    public Date getLogEntryTimestampForDeviceReport(DeviceReport report) {
        DeviceReport dr = getDeviceReport(report.getDeviceId());
        AuditReportEntry entry = dr.findLogEntryBefore(report.getEndTime());
        if (entry == null && !dr.getAuditEntries().isEmpty()) {
            entry = dr.getAuditEntries().get(0);
        }
        return entry == null ? null : entry.getTimestamp();
    }

}
