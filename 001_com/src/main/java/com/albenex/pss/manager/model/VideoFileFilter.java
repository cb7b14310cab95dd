/*
 * Decides which video files a search includes, and builds that search from user input. The Builder
 * collects criteria into a VideoFileFilter and keeps some flags of its own. In build() it turns
 * those flags and the user's permissions into an OwnedItemVisibility mask, and adds a default
 * location unless told not to. matches() tests one VideoFile against each set criterion and
 * returns false at the first one it fails; filter() wraps it for CollectionUtil.
 * canMatchInMemory() reports whether matches() alone can decide, since some criteria are held here
 * but never tested by matches(), and createAuditString() renders the criteria as key-value audit
 * text.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionEvaluator;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Null or default fields impose no restriction, and each non-null list or value narrows the
 * result. The fields are public and mutable, so they can still be changed after build() returns.
 */
public class VideoFileFilter implements CollectionUtil.Filter<VideoFile> {
    public static final int FIVE_SECONDS_MS = 5000;

    public Date start;
    public Date end;
    public boolean availableOnly;
    public List<PssUserOrGroup> operators;
    public List<PssUserOrGroup> owners;
    /**
     * This default stays only when build() has no provider; with a provider, build() replaces it
     * with a mask derived from permissions.
     */
    public OwnedItemVisibility visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;
    public List<Device> devices;
    public Boolean incidentStatus;
    /**
     * These defaults keep remote, restricted and unbookmarked files and drop redacted and routine
     * recordings. matches() rejects a file only when a flag is false and the file has that
     * property.
     */
    public boolean includeRemote = true;
    public boolean includeRestricted = true;
    public boolean includeUnbookmarked = true;
    public boolean includeRedacted = false;
    public boolean includeRoutineRecording = false;
    public String urn;
    public boolean includePreRecordings;
    public Long videoFileId;
    /**
     * Location and radius (metres, per setLocation) are carried on the filter but never tested in
     * matches(), which is why canMatchInMemory() returns false whenever location is set.
     */
    public GeoLocation location;
    public double radius;
    public boolean operatorsOrDevices;
    public boolean onlySharedVideos;
    public UUID recordingId;
    public Integer recordingIndex;
    public String downloadLocation;
    public CustomFieldSet customFieldSet;
    /**
     * In matches() every entry must match through customFieldSet. setCustomFields stores null
     * instead of an empty map, so when it is set through the Builder a non-null value holds at
     * least one condition.
     */
    public Map<CustomField, Variant.Pair> customFields;
    public Expression expression;
    public UiBundle.Accessor accessor;
    /**
     * setText stores this after globToLike conversion, so it is a pattern for sqlIlike, tested
     * first against the original name and then against the values of textFields.
     */
    public String text;
    public List<CustomField> textFields;
    public Double deletedNextDays;
    public String importSignature;
    public boolean newlyShared;
    public boolean newlyOwned;
    public boolean newlyDownloaded;
    /**
     * Both bounds are in seconds; a null, zero or negative value turns that bound off.
     */
    public Integer minDuration;
    public Integer maxDuration;
    public PssUserStats loggedInUserStats;

    /**
     * Mutates one VideoFileFilter in place; setters return this for chaining, and build() returns
     * that same instance, so setter calls made after build() also change the filter already
     * returned.
     */
    public static class Builder {
        private UserPermissionProvider provider;
        private VideoFileFilter filter;
        private String rawExpression;
        private boolean includeLive;
        /**
         * These flags are not copied onto the filter: build() folds them into visibility, and
         * createAuditString() reads them directly.
         */
        private boolean includeDeleted;
        private boolean owned;
        private boolean shared;
        private boolean supervised;
        private boolean playableOnly;
        private boolean includeNoLocation;

        public Builder(UserPermissionProvider provider, UiBundle.Accessor accessor) {
            this.provider = provider;
            filter = new VideoFileFilter();
            filter.accessor = accessor;
        }

        /**
         * Each call recomputes visibility from the current flags, but only when a provider was
         * given; otherwise the field default is kept.
         */
        public VideoFileFilter build() {
            if (provider != null) {
                filter.visibility = getPermittedVideoFileVisibility(provider, includeLive, includeDeleted,
                    owned, shared, supervised, playableOnly);
            }
            // Unless includeNoLocation is set, a missing location becomes centre (0.0, 0.0) with
            // radius 20000000, so the built filter carries a location and canMatchInMemory()
            // returns false for it.
            if (filter.location == null && !includeNoLocation) {
                filter.location = new GeoLocation(0.0, 0.0);
                filter.radius = 20000000;
            }
            return filter;
        }

        /**
         * LinkedHashMap keeps the insertion order below, so keys reach the audit string in this
         * fixed sequence; an entry with a null value records a flag that is on. The method reads
         * the filter as it is now, so the location entry shows build()'s default only if build()
         * has already run.
         */
        public String createAuditString() {
            LinkedHashMap<String, String> args = new LinkedHashMap<>();
            if (filter.start != null) {
                args.put("earliest", filter.accessor.formatLongDateTimeSecs(filter.start));
            }
            if (filter.end != null) {
                args.put("latest", filter.accessor.formatLongDateTimeSecs(filter.end));
            }
            if (filter.operators != null) {
                List<String> operatorNames = filter.operators.stream().map(x -> x.toString()).collect(Collectors.toList());
                args.put("deviceOperators", String.join(", ", operatorNames));
            }
            if (filter.owners != null) {
                List<String> ownerNames = filter.owners.stream().map(x -> x.toString()).collect(Collectors.toList());
                args.put("owners", String.join(", ", ownerNames));
            }
            if (filter.devices != null) {
                List<String> deviceIds = filter.devices.stream().map(x -> x.getDisplayId()).collect(Collectors.toList());
                args.put("devices", String.join(", ", deviceIds));
            }
            if (filter.urn != null && !filter.urn.equals("")) {
                args.put("urn", filter.urn);
            }
            if (filter.incidentStatus != null) {
                if (filter.incidentStatus) {
                    args.put("includeIncidentVideos", null);
                } else {
                    args.put("includeNonIncidentVideos", null);
                }
            }
            if (!filter.includeUnbookmarked) {
                args.put("onlyBookmarked", null);
            }
            // Without includeLive the live mask in getPermittedVideoFileVisibility stays 0, so
            // only deleted videos can be visible, and that is what this branch logs.
            if (includeDeleted) {
                if (!includeLive) {
                    args.put("onlyIncludeDeleted", null);
                } else {
                    args.put("includeDeleted", null);
                }
            }
            if (filter.includeRedacted) {
                args.put("includeRedacted", null);
            }
            if (filter.includeRoutineRecording) {
                args.put("includeRoutineRecording", null);
            }
            if (owned) {
                args.put("myVideos", null);
            }
            if (shared) {
                args.put("sharedVideos", null);
            }
            if (supervised) {
                args.put("supervisedVideos", null);
            }
            if (filter.location != null) {
                args.put("location", filter.location.toString() + "; " + filter.radius + "m");
            }
            if (filter.onlySharedVideos) {
                args.put("onlySharedVideos", null);
            }
            if (StringUtil.isNotEmpty(filter.downloadLocation)) {
                args.put("downloadLocation", filter.downloadLocation);
            }
            if (filter.customFields != null && !filter.customFields.isEmpty()) {
                args.putAll(CustomField.customFieldsToString(filter.customFields, filter.accessor));
            }
            if (filter.text != null) {
                args.put("text", filter.text);
            }
            if (!StringUtil.isEmpty(rawExpression)) {
                args.put("advancedFilter", rawExpression);
            }
            if (filter.recordingId != null) {
                args.put("recordingUuid", filter.recordingId.toString());
            }
            if (filter.deletedNextDays != null) {
                // Pattern "0.#" prints at most one decimal place and drops a trailing zero: 7.0
                // becomes "7" and 1.5 stays "1.5".
                DecimalFormat format = new DecimalFormat("0.#");
                args.put("deletedWithinDays", format.format(filter.deletedNextDays));
            }
            if (filter.importSignature != null) {
                args.put("importedSignature", filter.importSignature);
            }
            // Durations are logged only when positive, the same condition matches() uses to
            // enforce them; for example, 30 adds minDuration with value "30s".
            if (Optional.ofNullable(filter.minDuration).orElse(0) > 0) {
                args.put("minDuration", filter.minDuration + "s");
            }
            if (Optional.ofNullable(filter.maxDuration).orElse(0) > 0) {
                args.put("maxDuration", filter.maxDuration + "s");
            }
            return StringUtil.createKeyValueAuditString(args);
        }

        public Builder setStart(Date start) {
            filter.start = start;
            return this;
        }

        public Builder setEnd(Date end) {
            filter.end = end;
            return this;
        }

        public Builder setOperators(List<PssUserOrGroup> operators) {
            filter.operators = operators;
            return this;
        }

        public Builder setOwners(List<PssUserOrGroup> owners) {
            filter.owners = owners;
            return this;
        }

        public Builder setDevices(List<Device> devices) {
            filter.devices = devices;
            return this;
        }

        public Builder setIncidentStatus(Boolean incidentStatus) {
            filter.incidentStatus = incidentStatus;
            return this;
        }

        public Builder setAvailableOnly(boolean availableOnly) {
            filter.availableOnly = availableOnly;
            return this;
        }

        public Builder setUrn(String urn) {
            filter.urn = urn;
            return this;
        }

        public Builder setIncludeRestricted(boolean includeRestricted) {
            filter.includeRestricted = includeRestricted;
            return this;
        }

        public Builder setIncludeLive(boolean includeLive) {
            this.includeLive = includeLive;
            return this;
        }

        public Builder setIncludeDeleted(boolean includeDeleted) {
            this.includeDeleted = includeDeleted;
            return this;
        }

        public Builder setIncludeRedacted(boolean includeRedacted) {
            filter.includeRedacted = includeRedacted;
            return this;
        }

        public Builder setIncludeRoutineRecording(boolean includeRoutineRecording) {
            filter.includeRoutineRecording = includeRoutineRecording;
            return this;
        }

        public Builder setOwned(boolean owned) {
            this.owned = owned;
            return this;
        }

        public Builder setShared(boolean shared) {
            this.shared = shared;
            return this;
        }

        public Builder setSupervised(boolean supervised) {
            this.supervised = supervised;
            return this;
        }

        public Builder setIncludePreRecordings(boolean includePreRecordings) {
            filter.includePreRecordings = includePreRecordings;
            return this;
        }

        public Builder setIncludeUnbookmarked(boolean includeUnbookmarked) {
            filter.includeUnbookmarked = includeUnbookmarked;
            return this;
        }

        /**
         * A null location clears the location but leaves any earlier radius; a null radius
         * defaults to 10.0 metres.
         */
        public Builder setLocation(GeoLocation location, Double radiusMetres) {
            filter.location = location;
            if (location != null) {
                filter.radius = radiusMetres == null ? 10.0 : radiusMetres;
            }
            return this;
        }

        public Builder setIncludeNoLocation(boolean includeNoLocation) {
            this.includeNoLocation = includeNoLocation;
            return this;
        }

        public Builder setOnlySharedVideos(boolean onlySharedVideos) {
            filter.onlySharedVideos = onlySharedVideos;
            return this;
        }

        public Builder setDownloadLocation(String downloadLocation) {
            // Blank input becomes null, and a null value turns off the download-location check in
            // matches().
            filter.downloadLocation = StringUtil.trimToNull(downloadLocation);
            return this;
        }

        public Builder setCustomFields(CustomFieldSet customFieldSet, Map<CustomField, Variant.Pair> customFields) {
            filter.customFieldSet = customFieldSet;
            // An empty map is stored as null, so matches() and createAuditString() both skip
            // custom-field tests.
            filter.customFields = customFields == null || customFields.isEmpty() ? null : customFields;
            return this;
        }

        public Builder setAdvancedFilter(Expression expression, String rawExpression) {
            filter.expression = expression;
            this.rawExpression = rawExpression;
            return this;
        }

        /**
         * When text is not blank, customFieldSet must be non-null because it is dereferenced, and
         * the provider from the constructor selects which text fields this user may search.
         * customFieldSet is filled in only if none is set, so a later setCustomFields call
         * replaces it, possibly with null.
         */
        public Builder setText(String text, CustomFieldSet customFieldSet) {
            filter.text = StringUtil.trimToNull(text);
            if (filter.text != null) {
                // After this conversion the stored text is the pattern that matches() passes to
                // sqlIlike.
                filter.text = SqlUtil.globToLike(filter.text);
                filter.textFields = customFieldSet.getTextSearchFields(provider);
                if (filter.customFieldSet == null) {
                    filter.customFieldSet = customFieldSet;
                }
            }
            return this;
        }

        public Builder setRecordingUuid(UUID recordingUuid) {
            filter.recordingId = recordingUuid;
            return this;
        }
        
        public Builder setDeletedNextDays(Double deletedNextDays) {
            filter.deletedNextDays = deletedNextDays;
            return this;
        }

        public Builder setImportSignature(String importSignature) {
            filter.importSignature = importSignature;
            return this;
        }

        public Builder setNewlyShared(boolean newlyShared) {
            filter.newlyShared = newlyShared;
            return this;
        }

        public Builder setNewlyOwned(boolean newlyOwned) {
            filter.newlyOwned = newlyOwned;
            return this;
        }

        public Builder setNewlyDownloaded(boolean newlyDownloaded) {
            filter.newlyDownloaded = newlyDownloaded;
            return this;
        }

        public Builder setPssUserStats(PssUserStats loggedInUserStats) {
            filter.loggedInUserStats = loggedInUserStats;
            return this;
        }
        
        public Builder setMinDuration(Integer minDuration) {
            filter.minDuration = minDuration;
            return this;
        }

        public Builder setMaxDuration(Integer maxDuration) {
            filter.maxDuration = maxDuration;
            return this;
        }
    }

    /**
     * Returns true only if every criterion that is set passes. Location, deletedNextDays,
     * importSignature and the newly* flags are not tested here.
     */
    public boolean matches(VideoFile vf) {
        // The range test is an overlap: a file is rejected only if it ends before start or begins
        // after end. For example, a 10:00–11:00 range keeps a file recorded 09:30–10:05.
        if (start != null && DateUtil.isAfter(start, vf.safeGetEndTimeStamp())) {
            return false;
        }
        if (end != null && DateUtil.isBefore(end, vf.getStartTimeStamp())) {
            return false;
        }
        if (availableOnly && !vf.isAvailable()) {
            return false;
        }
        // A file with no operator fails whenever a list is set, and an empty list rejects every
        // file; owners below follow the same rule.
        if (operators != null && (vf.getOperator() == null || !operators.contains(vf.getOperator()))) {
            return false;
        }
        if (owners != null && (vf.getOwner() == null || !owners.contains(vf.getOwner()))) {
            return false;
        }
        if (Optional.ofNullable(minDuration).orElse(0) > 0 && Optional.ofNullable(maxDuration).orElse(0) > 0 &&
            vf.getDurationInSeconds() < minDuration && vf.getDurationInSeconds() > maxDuration) {
            return false;
        }
        // Bounds are exclusive: with minDuration 10 and maxDuration 60, files of 10 s and 60 s are
        // rejected and 11 s to 59 s pass.
        if (Optional.ofNullable(minDuration).orElse(0) > 0 && vf.getDurationInSeconds() <= minDuration) {
            return false;
            
        }
        if (Optional.ofNullable(maxDuration).orElse(0) > 0 && vf.getDurationInSeconds() >= maxDuration) {
            return false;
            
        }
        // Whether a deletion time exists is passed to the visibility check alongside the
        // deletion-requested flag, so both live and deleted masks can apply.
        if (visibility != null && !visibility.isItemVisible(vf, vf.isDeletionRequested(), vf.getDeletionTimeStamp() != null)) {
            return false;
        }
        if (devices != null && !devices.contains(vf.getDevice())) {
            return false;
        }
        if (!includeRemote && !vf.isLocal()) {
            return false;
        }
        // true keeps only files with at least one incident, and false keeps only files with none.
        if (incidentStatus != null && (vf.getIncidentCount() > 0) != incidentStatus) {
            return false;
        }
        // The URN goes through sqlIlike as a pattern rather than being compared with equals.
        if (urn != null && !SqlUtil.sqlIlike(vf.getUrn(), urn)) {
            return false;
        }
        if (!includeRestricted && vf.isRestricted()) {
            return false;
        }
        if (!includePreRecordings && vf.isPreRecording()) {
            return false;
        }
        if (videoFileId != null && !videoFileId.equals(vf.getId())) {
            return false;
        }
        // A file counts as bookmarked only when its bookmark config is not empty.
        if (!includeUnbookmarked && StringUtil.isEmpty(vf.getBookmarkConfig())) {
            return false;
        }
        if (!includeRedacted && vf.isAiRedacted()) {
            return false;
        }
        if (!includeRoutineRecording && vf.isRoutineRecording()) {
            return false;
        }
        // recordingIndex is consulted only when recordingId is also set.
        if (recordingId != null) {
            if (!recordingId.equals(vf.getRecordingIdentifier())) {
                return false;
            }
            if (recordingIndex != null  && recordingIndex != vf.getIndex()) {
                return false;
            }
        }
        if (downloadLocation != null) {
            AuditLocation vfDownloadLocation = vf.getDownloadLocation();
            if (vfDownloadLocation == null) {
                return false;
            } else {
                if (downloadLocation != null) {
                    boolean match = false;
                    // downloadLocation may list several comma-separated filter strings, and
                    // matching any one keeps the file; with "a,b", a file whose location matches b
                    // passes.
                    String[] parts = downloadLocation.split(",");
                    for (String part : parts) {
                        if (vfDownloadLocation.matchesFilterString(part)) {
                            match = true;
                            break;
                        }
                    }
                    if (!match) {
                        return false;
                    }
                }
            }
        }
        if (expression != null) {
            // A new evaluator is made for each file. Any result other than Boolean true, including
            // null or a non-Boolean, rejects the file.
            ExpressionEvaluator eval = new ExpressionEvaluator(vf, accessor);
            Object o = eval.evaluate(expression);
            if (!(o instanceof Boolean) || !((Boolean) o)) {
                return false;
            }
        }
        if (customFields != null) {
            // All custom-field conditions must hold; the first one that fails rejects the file.
            for (Map.Entry<CustomField, Variant.Pair> e : customFields.entrySet()) {
                if (!customFieldSet.matches(vf, e.getKey(), e.getValue(), accessor)) {
                    return false;
                }
            }
        }
        if (text != null) {
            // Text matches if the original name or any searchable custom field value matches.
            // Fields that evaluate to null, or have null text, are skipped.
            boolean match = SqlUtil.sqlIlike(vf.getOriginalName(), text);
            if (!match && textFields != null && customFieldSet != null) {
                for (CustomField cf : textFields) {
                    Variant v = customFieldSet.evaluate(vf, cf, accessor);
                    if (v != null) {
                        String val = v.getText();
                        if (val != null && SqlUtil.sqlIlike(v.getText(), text)) {
                            match = true;
                            break;
                        }
                    }
                }
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Each field tested here is held by the filter but ignored by matches(), so a true result
     * means matches() gives the full answer. When an expression is set, the expression decides.
     */
    public boolean canMatchInMemory() {
        if (location != null) { return false; }
        if (deletedNextDays != null) { return false; }
        if (importSignature != null) { return false; }
        if (newlyShared) { return false; }
        if (newlyOwned) { return false; }
        if (newlyDownloaded) { return false; }

        if (expression != null) {
            return expression.canEvaluateInMemory();
        } else {
            return true;
        }
    }

    @Override
    public VideoFile filter(VideoFile vf) {
        return matches(vf) ? vf : null;
    }

    // Visibility bits: 1 = owned, 2 = shared, 8 = supervised, 0x1f = all
    public static OwnedItemVisibility getPermittedVideoFileVisibility(UserPermissionProvider provider, boolean includeLive, boolean includeDeleted,
            boolean owned, boolean shared, boolean supervised, boolean playableOnly) {
        // Builds separate masks for live and deleted videos from the provider's permissions, and
        // an ALL permission sets every bit. For example, includeLive with VIDEO_ACCESS_OWNED and
        // VIDEO_ACCESS_SHARED gives 3; playableOnly with only VIDEO_PLAY_OWNED reduces it to 3 & 1
        // = 1; then choosing shared alone gives 1 & 2 = 0.
        int liveVisibility = 0;
        int deletedVisibility = 0;
        if (includeLive) {
            if (provider.hasPermission(PssPermission.VIDEO_ACCESS_ALL)) {
                liveVisibility |= 0x1f;
            } else {
                if (provider.hasPermission(PssPermission.VIDEO_ACCESS_OWNED)) {
                    liveVisibility |= 1;
                }
                if (provider.hasPermission(PssPermission.VIDEO_ACCESS_SHARED)) {
                    liveVisibility |= 2;
                }
                if (provider.hasPermission(PssPermission.VIDEO_ACCESS_SUPERVISED)) {
                    liveVisibility |= 8;
                }
            }
        }
        if (includeDeleted) {
            if (provider.hasPermission(PssPermission.VIDEO_ACCESS_DELETED_ALL)) {
                deletedVisibility |= 0x1f;
            } else {
                if (provider.hasPermission(PssPermission.VIDEO_ACCESS_DELETED_OWNED)) {
                    deletedVisibility |= 1;
                }
                if (provider.hasPermission(PssPermission.VIDEO_ACCESS_DELETED_SHARED)) {
                    deletedVisibility |= 2;
                }
                if (provider.hasPermission(PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED)) {
                    deletedVisibility |= 8;
                }
            }
        }
        if (playableOnly) {
            int playableFilter = 0;
            if (provider.hasPermission(PssPermission.VIDEO_PLAY_ALL)) {
                playableFilter |= 0x1f;
            } else {
                if (provider.hasPermission(PssPermission.VIDEO_PLAY_OWNED)) {
                    playableFilter |= 1;
                }
                if (provider.hasPermission(PssPermission.VIDEO_PLAY_SHARED)) {
                    playableFilter |= 2;
                }
                if (provider.hasPermission(PssPermission.VIDEO_PLAY_SUPERVISED)) {
                    playableFilter |= 8;
                }
            }
            // A bit survives only if the user may both see and play that category of video.
            liveVisibility &= playableFilter;
            deletedVisibility &= playableFilter;
        }
        // When none of owned, shared or supervised is chosen, the masks are left as they are
        // rather than cleared.
        if (owned || shared || supervised) {
            int filter = 0;
            if (owned) {
                filter |= 1;
            }
            if (shared) {
                filter |= 2;
            }
            if (supervised) {
                filter |= 8;
            }
            liveVisibility &= filter;
            deletedVisibility &= filter;
        }
        // Both masks are tied to the provider's logged-in user, since the bits describe how a
        // video relates to that user.
        return new OwnedItemVisibility(provider.getLoggedInUser(), liveVisibility, deletedVisibility, false);
    }
}
