/*
 * Picks a notification handler for a report job by its type and loads the FreeMarker template that
 * the handler renders with. A single static Configuration, set up once in the static block, is
 * shared by all factory instances; it finds templates on the classpath from its root and uses
 * square-bracket tag syntax. Only incident retention reports get a handler, and that handler
 * receives the Logic, the job and its loaded template.
 */
package com.albenex.pss.manager.logic.notification.reports;

import com.albenex.pss.manager.logic.notification.reports.incidentretention.IncidentRetentionNotificationHandler;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.rug.freemarker.FmLayout;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;

public class ReportNotificationHandlerFactory {
    private static Configuration config = new Configuration(FmLayout.FREEMARKER_VERSION);

    static {
        config.setClassForTemplateLoading ( ReportNotificationHandlerFactory.class, "/" );
        config.setTagSyntax ( Configuration.SQUARE_BRACKET_TAG_SYNTAX );
        config.setURLEscapingCharset ( "UTF-8" );
    }

    /**
     * Returns null for any report type other than INCIDENT_RETENTION, so callers must check the
     * result before use; a template loading failure arrives as ReportNotificationException.
     */
    public ReportNotificationHandler get(Logic logic, ReportJob reportJob) throws ReportNotificationException {
        ReportNotificationHandler handler = null;

        switch (reportJob.getType()) {
        case INCIDENT_RETENTION:
            handler = new IncidentRetentionNotificationHandler(logic, reportJob, getTemplateForReportType(ReportType.INCIDENT_RETENTION));
            break;
        }

        return handler;
    }

    /**
     * Returns null for unlisted types; an IOException from the FreeMarker lookup or parse is
     * rethrown as ReportNotificationException.
     */
    private static Template getTemplateForReportType(ReportType reportType) throws ReportNotificationException {
        try {
            Template template = null;
            
            switch (reportType) {
            case INCIDENT_RETENTION:
                // Builds a path of the form
                // "com/albenex/pss/manager/logic/notification/reports/incidentretention/incidentRetentionReport.ftl",
                // resolved against the classpath root.
                template = config.getTemplate(ReportNotificationHandlerFactory.class.getPackageName().replace('.', '/') + "/incidentretention/incidentRetentionReport.ftl");
                break;
            }
            
            return template;
        } catch (IOException cause) {
            throw new ReportNotificationException("Failure while fetching template for notification rendering", cause);
        }
    }
}
