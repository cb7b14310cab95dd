/*
 * Holds the filter values for an audit-log PDF report as an immutable record, with a builder so
 * callers set only the criteria they use. Any field left unset on the builder stays null in the
 * record. No field is checked or compared with another here.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

import java.time.LocalDate;

/**
 * The range is held twice, as Long values and as LocalDate values; nothing keeps the two forms in
 * step.
 */
public record AuditLogPdfFilterDto(
        Long startDate,
        Long endDate,
        Integer historyDays,
        String deviceName,
        String eventTypeStr,
        String username,
        String signatureOrUserText,
        String messageLikeText,
        String clientLikeText,
        String serverLikeText,
        String videoFileUrn,
        String location,
        String videoDigest,
        LocalDate startLocalDate,
        LocalDate endLocalDate
) {

    /**
     * Each call returns a fresh builder with every field null.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Long startDate;
        private Long endDate;
        private Integer historyDays;
        private String deviceName;
        private String eventTypeStr;
        private String username;
        private String signatureOrUserText;
        private String messageLikeText;
        private String clientLikeText;
        private String serverLikeText;
        private String videoFileUrn;
        private String location;
        private String videoDigest;
        private LocalDate startLocalDate;
        private LocalDate endLocalDate;

        /**
         * Private, so a builder is only obtained through builder().
         */
        private Builder() {
        }

        /**
         * Each setter overwrites any earlier value and returns the same builder, so calls can be
         * chained in any order.
         */
        public Builder startDate(Long startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder endDate(Long endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder historyDays(Integer historyDays) {
            this.historyDays = historyDays;
            return this;
        }

        public Builder deviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder eventTypeStr(String eventTypeStr) {
            this.eventTypeStr = eventTypeStr;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder signatureOrUserText(String signatureOrUserText) {
            this.signatureOrUserText = signatureOrUserText;
            return this;
        }

        public Builder messageLikeText(String messageLikeText) {
            this.messageLikeText = messageLikeText;
            return this;
        }

        public Builder clientLikeText(String clientLikeText) {
            this.clientLikeText = clientLikeText;
            return this;
        }

        public Builder serverLikeText(String serverLikeText) {
            this.serverLikeText = serverLikeText;
            return this;
        }

        public Builder videoFileUrn(String videoFileUrn) {
            this.videoFileUrn = videoFileUrn;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder videoDigest(String videoDigest) {
            this.videoDigest = videoDigest;
            return this;
        }

        public Builder startLocalDate(LocalDate startLocalDate) {
            this.startLocalDate = startLocalDate;
            return this;
        }

        public Builder endLocalDate(LocalDate endLocalDate) {
            this.endLocalDate = endLocalDate;
            return this;
        }

        /**
         * Copies the current values into a new record. The builder can be changed and built again
         * without altering records already built, since every field type is immutable.
         */
        public AuditLogPdfFilterDto build() {
            return new AuditLogPdfFilterDto(startDate, endDate, historyDays, deviceName, eventTypeStr, username, signatureOrUserText, messageLikeText, clientLikeText, serverLikeText,
                    videoFileUrn, location, videoDigest, startLocalDate, endLocalDate);
        }
    }
}
