/*
 * Reports a finished move of a video file, with evidence XML and a custom field name.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DemsMoveCompleteAdto {
    public long videoFileId;
    public String evidenceXml;
    public String customFieldName;
}
