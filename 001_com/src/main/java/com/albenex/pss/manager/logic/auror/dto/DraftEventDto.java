package com.albenex.pss.manager.logic.auror.dto;

import java.util.List;

/**
 * Event data object
 */
public class DraftEventDto {
    /**
     * Type of event
     */
    public String eventType;
    /**
     * Date and time when the event occurred
     */
    public String occurredAt;
    /**
     * Identifier of the site
     */
    public String siteIdentifier;
    /**
     * id of the draft event. Used by subsequent evidence file upload requests.
     */
    public String id;
    /**
     * List of evidence files.
     */
    public List<FileReferenceDto> evidenceFiles;
    /**
     * Optional additional information
     */
    public String additionalInformation;
    /**
     * Optional app url
     */
    public String appUrl;
    // optional
    public String whereabouts;
    // optional
    public String transactionNumber;

    /**
     * Additional information, app url, whereabouts and transaction number are left out of this
     * text.
     */
    @Override
    public String toString() {
        // Event type is the only field printed without quotes.
        return "DraftEventDto{" +
                "eventType=" + eventType +
                ", occurredAt='" + occurredAt + '\'' +
                ", siteIdentifier='" + siteIdentifier + '\'' +
                ", id='" + id + '\'' +
                ", evidenceFiles=" + evidenceFiles +
                '}';
    }
}
