/*
 * Copies a report job into a flat set of public fields for the web API. It adds the
 * allowed-actions text passed in and, for progress updates, a percent and a message. The
 * constructor reads everything from the job. createStatus builds on the constructor and then
 * overwrites the message with the status text. Equality compares the id and the descriptive fields
 * but not availableFormats, allowedActions or reportTime.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.util.ObjectUtil;

import java.time.LocalTime;
import java.util.Date;

public class ReportJobAdto {
    //used to transfer the ReportJob
    public long id;
    public String signature;
    public Date creationTime;
    public String name;
    public String status;
    public ReportType type;
    public String availableFormats;
    public String allowedActions;
    public LocalTime reportTime;

    //extra fields for status updates
    public Integer percentComplete;
    public String message;

    public ReportJobAdto(ReportJob report, String allowedActions) {
        id = report.getId();
        signature = report.getSignature();
        creationTime = report.getCreationTime();
        name = report.getName();
        // Concatenating with an empty string gives the status in text form; a null status
        // reference becomes the text null instead of failing.
        status = "" + report.getStatus();
        type = report.getType();
        availableFormats = report.getAvailableFormats();
        // By default the job's report text fills message; createStatus replaces it after
        // construction.
        message = report.getReport();
        this.allowedActions = allowedActions;
        reportTime = report.getReportTime();
    }

    /**
     * A null percent leaves percentComplete null in the result, and the message argument always
     * overrides the report text set by the constructor.
     */
    public static ReportJobAdto createStatus(ReportJob report, Integer percent, String message, String allowedActions) {
        ReportJobAdto adto = new ReportJobAdto(report, allowedActions);
        adto.percentComplete = percent;
        adto.message = message;
        return adto;
    }

    @Override
    public int hashCode() {
        // The hash leaves out id, which equals does compare. Every hashed field is also compared,
        // so objects that are equal still hash alike.
        return ObjectUtil.hashCode(signature, creationTime, name, status, type, percentComplete, message);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ReportJobAdto other = (ReportJobAdto) obj;
        // The primitive id values are boxed for the comparison, so two jobs with different ids are
        // never equal, even when all other fields match.
        return (ObjectUtil.areEqual(id, other.id)
                && ObjectUtil.areEqual(signature, other.signature) && ObjectUtil.areEqual(creationTime, other.creationTime)
                && ObjectUtil.areEqual(name, other.name) && ObjectUtil.areEqual(status, other.status)
                && ObjectUtil.areEqual(type, other.type) && ObjectUtil.areEqual(percentComplete, other.percentComplete)
                && ObjectUtil.areEqual(message, other.message));
    }
}
