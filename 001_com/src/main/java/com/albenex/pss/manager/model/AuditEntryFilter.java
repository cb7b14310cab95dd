/*
 * Holds the criteria for querying audit entries and produces a readable summary of them. Callers
 * fill an AuditEntryFilter.Builder through its chained setters and then call build(). build()
 * derives a missing start or end from the history day count or the current time, converts the
 * LocalDate bounds to Date values through DateUtil, passes the like-search strings through
 * StringUtil.processUserLikeText and returns an AuditEntryFilter with public fields.
 * createAuditString() reads the same builder state to list the criteria as key-value text. build()
 * writes the derived dates back into the builder, so createAuditString() shows different date
 * bounds depending on whether it runs before or after build().
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Plain holder of query criteria with public fields; the builder leaves a field null or false when
 * that criterion is not set. Date bounds come in two forms, calendar-derived startDate/endDate and
 * exact start/end instants, and both forms can be set at once.
 */
public class AuditEntryFilter {
    public Date startDate;
    public Date endDate;
    public Instant start;
    public Instant end;
    public Basestation basestation;
    public Device device;
    /**
     * Not a constructor parameter; build() assigns it after construction, as it does
     * excludeEventTypes.
     */
    public boolean deviceEventsOnly = false;
    public AuditEntry.EventType[] includeEventTypes;
    public AuditEntry.EventType[] excludeEventTypes;
    public String videoFileUrn;
    public String importExportJobSignature;
    public IncidentReference incidentReference;
    public AuditFilterUser user;
    /**
     * digest selects one specific digest, while hasDigest is a separate flag; createAuditString()
     * records hasDigest only when no digest is set.
     */
    public Digest digest;
    public boolean hasDigest;
    public String signature;
    /**
     * likeText, clientLikeText, serverLikeText and location arrive here already passed through
     * StringUtil.processUserLikeText by build(), unlike the other strings.
     */
    public String likeText;
    public String clientLikeText;
    public String serverLikeText;
    public String location;
    public Long startVersionNumber;
    public Long nextVersionNumber;
    public String localeCode;

    /**
     * Assigns every criterion except excludeEventTypes and deviceEventsOnly, which keep null and
     * false until they are assigned directly, as Builder.build() does.
     */
    @SuppressWarnings({ "checkstyle:parametername", "checkstyle:parametercount" })
    public AuditEntryFilter(Date startDate, Date endDate, Instant start, Instant end, Basestation basestation, Device device,
            AuditEntry.EventType[] includeEventTypes, String videoFileUrn, String importExportJobSignature,
            IncidentReference incidentReference, AuditFilterUser user, Digest digest, boolean hasDigest, String signature,
            String likeText, String clientLikeText, String serverLikeText, String location, Long startVersionNumber, Long nextVersionNumber,
            String localeCode) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.start = start;
        this.end = end;
        this.basestation = basestation;
        this.device = device;
        this.includeEventTypes = includeEventTypes;
        this.videoFileUrn = videoFileUrn;
        this.importExportJobSignature = importExportJobSignature;
        this.incidentReference = incidentReference;
        this.user = user;
        this.digest = digest;
        this.hasDigest = hasDigest;
        this.signature = signature;
        this.likeText = likeText;
        this.clientLikeText = clientLikeText;
        this.serverLikeText = serverLikeText;
        this.location = location;
        this.startVersionNumber = startVersionNumber;
        this.nextVersionNumber = nextVersionNumber;
        this.localeCode = localeCode;
    }

    /**
     * Lists only the non-null criteria, each followed by a comma and a space, while
     * deviceEventsOnly and hasDigest always appear; entities are shown by display name or display
     * ID. Example: a filter with only a device set gives AuditEntryFilter{device=<display id>,
     * deviceEventsOnly=false, hasDigest=false, }.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AuditEntryFilter{");
        if (startDate != null) {
            sb.append("startDate=").append(startDate).append(", ");
        }
        if (endDate != null) {
            sb.append("endDate=").append(endDate).append(", ");
        }
        if (start != null) {
            sb.append("start=").append(start).append(", ");
        }
        if (end != null) {
            sb.append("end=").append(end).append(", ");
        }
        if (basestation != null) {
            sb.append("basestation=").append(basestation.getDisplayName()).append(", ");
        }
        if (device != null) {
            sb.append("device=").append(device.getDisplayId()).append(", ");
        }
        sb.append("deviceEventsOnly=").append(deviceEventsOnly).append(", ");
        if (includeEventTypes != null) {
            sb.append("includeEventTypes=").append(Arrays.toString(includeEventTypes)).append(", ");
        }
        if (excludeEventTypes != null) {
            sb.append("excludeEventTypes=").append(Arrays.toString(excludeEventTypes)).append(", ");
        }
        if (videoFileUrn != null) {
            sb.append("videoFileUrn='").append(videoFileUrn).append("', ");
        }
        if (importExportJobSignature != null) {
            sb.append("importExportJobSignature='").append(importExportJobSignature).append("', ");
        }
        if (incidentReference != null) {
            sb.append("incidentReference=").append(incidentReference).append(", ");
        }
        if (user != null) {
            sb.append("user=").append(user.getFullUsername()).append(", ");
        }
        if (digest != null) {
            sb.append("digest=").append(digest).append(", ");
        }
        sb.append("hasDigest=").append(hasDigest).append(", ");
        if (signature != null) {
            sb.append("signature='").append(signature).append("', ");
        }
        if (likeText != null) {
            // strip removes every leading and trailing percent sign, so a stored value such as
            // %abc% prints as abc.
            sb.append("likeText='").append(StringUtils.strip(likeText, "%")).append("', ");
        }
        if (clientLikeText != null) {
            sb.append("clientLikeText='").append(clientLikeText).append("', ");
        }
        if (serverLikeText != null) {
            sb.append("serverLikeText='").append(serverLikeText).append("', ");
        }
        if (location != null) {
            sb.append("location='").append(location).append("', ");
        }
        if (startVersionNumber != null) {
            sb.append("startVersionNumber=").append(startVersionNumber).append(", ");
        }
        if (nextVersionNumber != null) {
            sb.append("nextVersionNumber=").append(nextVersionNumber).append(", ");
        }
        if (localeCode != null) {
            sb.append("localeCode='").append(localeCode).append("', ");
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Mutable builder whose setters each return this for chaining. It keeps dates as LocalDate
     * values plus an optional reportTime and a historyDays count, and only build() turns these
     * into the filter's Date bounds. The accessor is read only by createAuditString() to format
     * dates.
     */
    public static class Builder {
        private UiBundle.Accessor accessor;
        private LocalDate startDate;
        private LocalDate endDate;
        /**
         * Time of day combined with startDate for the filter's start Date; the end Date is built
         * from endDate alone.
         */
        private LocalTime reportTime;
        private Instant start;
        private Instant end;
        private Basestation basestation;
        private Device device;
        private boolean deviceEventsOnly = false;
        private AuditEntry.EventType[] includeEventTypes;
        private AuditEntry.EventType[] excludeEventTypes;
        private String videoFileUrn;
        private String importExportJobSignature;
        private IncidentReference incidentReference;
        private AuditFilterUser user;
        private Digest digest;
        private boolean hasDigest;
        private String signature;
        private String likeText;
        private String clientLikeText;
        private String serverLikeText;
        /**
         * Number of days to look back when startDate is unset. build() ignores it once startDate
         * is present, but createAuditString() still reports it when it is positive.
         */
        private Integer historyDays;
        private String location;
        private Long startVersionNumber;
        private Long nextVersionNumber;
        private String localeCode;

        public Builder(UiBundle.Accessor accessor) {
            this.accessor = accessor;
        }

        /**
         * Derives missing bounds, writes them back into this builder's fields, then converts
         * everything into a new AuditEntryFilter. startDate is no longer null after a
         * history-based first call, so a second build() skips the history step and reuses the
         * stored range.
         */
        public AuditEntryFilter build() {
            // An explicit endDate is kept as the anchor. Example: historyDays 7 with endDate unset
            // gives endDate = today, startDate = today minus 7, then endDate = today plus 1. With
            // historyDays 0 the range runs from today to tomorrow.
            if (startDate == null && historyDays != null) {
                if (endDate == null) {
                    endDate = LocalDate.now();
                }
                startDate = endDate.minusDays(historyDays);
                endDate = endDate.plusDays(1);
            }
            // A start date without an end date ends tomorrow, one day past today, matching the
            // one-day push in the history branch above.
            if (startDate != null && endDate == null) {
                endDate = LocalDate.now().plusDays(1);
            }
            // A start instant without an end instant is closed at the moment build() runs.
            if (start != null && end == null) {
                end = Instant.now();
            }
            // startDate is combined with reportTime, while endDate is converted alone. The four
            // like-style strings go through StringUtil.processUserLikeText; signature,
            // videoFileUrn and the other values pass unchanged.
            AuditEntryFilter filter = new AuditEntryFilter(DateUtil.fromServerLocalDateWithTime(startDate, reportTime),
                    DateUtil.fromServerLocalDate(endDate), start, end, basestation, device, includeEventTypes, videoFileUrn,
                    importExportJobSignature, incidentReference, user, digest, hasDigest, signature,
                    StringUtil.processUserLikeText(likeText), StringUtil.processUserLikeText(clientLikeText),
                    StringUtil.processUserLikeText(serverLikeText), StringUtil.processUserLikeText(location), startVersionNumber,
                    nextVersionNumber, localeCode);
            // Neither field is a constructor parameter, so both are set on the finished object.
            filter.excludeEventTypes = excludeEventTypes;
            filter.deviceEventsOnly = deviceEventsOnly;
            return filter;
        }

        /**
         * Builds the key-value description from the builder's raw state, not from a built filter,
         * so likeText appears with only its percent signs stripped rather than after
         * processUserLikeText. The LinkedHashMap keeps the order of the puts below. Flag entries
         * such as hasDigest and devicesOnly are stored with a null value.
         */
        public String createAuditString() {
            LinkedHashMap<String,String> args = new LinkedHashMap<>();
            if (device != null) {
                args.put("device",device.getDisplayId());
            }
            if (includeEventTypes != null) {
                args.put("events",StringUtil.cList(includeEventTypes));
            }
            if (excludeEventTypes != null) {
                args.put("exclude",StringUtil.cList(excludeEventTypes));
            }
            if (user != null) {
                args.put("user",user.getFullUsername());
            }
            if (likeText != null) {
                args.put("message",StringUtils.strip(likeText, "%"));
            }
            if (signature != null) {
                args.put("signature",signature);
            }
            if (videoFileUrn != null) {
                args.put("urn",videoFileUrn);
            }
            if (clientLikeText != null) {
                args.put("client",clientLikeText);
            }
            if (serverLikeText != null) {
                args.put("server",serverLikeText);
            }
            if (startDate != null) {
                // Converted with DateUtil.fromServerLocalDate without reportTime, unlike the start
                // Date that build() creates.
                args.put("startDate",accessor.formatLongDateTimeSecs(DateUtil.fromServerLocalDate(startDate)));
            }
            if (endDate != null) {
                args.put("endDate",accessor.formatLongDateTimeSecs(DateUtil.fromServerLocalDate(endDate)));
            }
            // start and end reuse the startDate and endDate keys. When both forms are set, the
            // instant values replace the date values, and each entry keeps its earlier position in
            // the map.
            if (start != null) {
                args.put("startDate",accessor.formatLongDateTimeSecs(DateUtil.toDate(start)));
            }
            if (end != null) {
                args.put("endDate",accessor.formatLongDateTimeSecs(DateUtil.toDate(end)));
            }
            if (basestation != null) {
                args.put("basestation",basestation.getDisplayName());
            }
            if (importExportJobSignature != null) {
                args.put("exportJob",importExportJobSignature);
            }
            if (incidentReference != null) {
                args.put("incident",""+incidentReference);
            }
            // hasDigest is listed only when no concrete digest is set.
            if (digest != null) {
                args.put("digest",""+digest);
            } else if (hasDigest) {
                args.put("hasDigest",null);
            }
            if (deviceEventsOnly) {
                args.put("devicesOnly",null);
            }
            // Zero and negative counts are left out; for example, 7 is recorded as history=7 days.
            if (historyDays != null && historyDays > 0) {
                args.put("history",historyDays+" days");
            }
            if (location != null) {
                args.put("location",location);
            }
            if (localeCode != null) {
                args.put("localeCode",localeCode);
            }
            return StringUtil.createKeyValueAuditString(args);
        }

        @SuppressWarnings("unused")
        public Builder setStart(Instant start) {
            this.start = start;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setEnd(Instant end) {
            this.end = end;
            return this;
        }

        /**
         * An explicit startDate turns off the historyDays calculation in build().
         */
        public Builder setStartDate(LocalDate startDate) {
            this.startDate = startDate;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setEndDate(LocalDate endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder setReportTime(LocalTime reportTime) {
            this.reportTime = reportTime;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setBasestation(Basestation basestation) {
            this.basestation = basestation;
            return this;
        }

        public Builder setDevice(Device device) {
            this.device = device;
            return this;
        }

        public Builder setDeviceEventsOnly(boolean deviceEventsOnly) {
            this.deviceEventsOnly = deviceEventsOnly;
            return this;
        }

        public Builder setIncludeEventTypes(AuditEntry.EventType[] includeEventTypes) {
            this.includeEventTypes = includeEventTypes;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setExcludeEventTypes(AuditEntry.EventType[] excludeEventTypes) {
            this.excludeEventTypes = excludeEventTypes;
            return this;
        }

        public Builder setVideoFileUrn(String videoFileUrn) {
            this.videoFileUrn = videoFileUrn;
            return this;
        }

        public Builder setImportExportJobSignature(String importExportJobSignature) {
            this.importExportJobSignature = importExportJobSignature;
            return this;
        }

        public Builder setIncidentReference(IncidentReference incidentReference) {
            this.incidentReference = incidentReference;
            return this;
        }

        public Builder setUser(AuditFilterUser user) {
            this.user = user;
            return this;
        }

        public Builder setDigest(Digest digest) {
            this.digest = digest;
            return this;
        }

        /**
         * Takes no argument, so once it is called, hasDigest cannot be turned off again on this
         * builder.
         */
        public Builder setHasDigest() {
            this.hasDigest = true;
            return this;
        }

        public Builder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public Builder setLikeText(String likeText) {
            this.likeText = likeText;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setClientLikeText(String clientLikeText) {
            this.clientLikeText = clientLikeText;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setServerLikeText(String serverLikeText) {
            this.serverLikeText = serverLikeText;
            return this;
        }

        /**
         * Used by build() only while startDate is null.
         */
        public Builder setHistoryDays(Integer historyDays) {
            this.historyDays = historyDays;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setStartVersionNumber(Long startVersionNumber) {
            this.startVersionNumber = startVersionNumber;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setNextVersionNumber(Long nextVersionNumber) {
            this.nextVersionNumber = nextVersionNumber;
            return this;
        }

        public Builder setLocaleCode(String localeCode) {
            this.localeCode = localeCode;
            return this;
        }
    }
}
