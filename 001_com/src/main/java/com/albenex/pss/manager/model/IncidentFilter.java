/*
 * Holds the criteria for an incident search as public mutable fields, filled in through the nested
 * Builder and read by whatever code runs the search. Most Builder setters write straight into one
 * IncidentFilter instance. The category and live/deleted flags, recentlyEdited and the raw
 * advanced-filter text stay on the Builder instead. Those builder-only values are used in two
 * places: build(), which turns them and the user's permissions into the visibility bitmasks, and
 * createAuditString, which reports every criterion that is set as key/value pairs. build() returns
 * that same instance, so setters called afterwards still change a filter that has already been
 * handed out.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class IncidentFilter {
   public Date recentlyDeletedLimit;
   public List<PssUserOrGroup> operators;
   public List<PssUserOrGroup> owners;
   /**
    * This default is kept only when the Builder has no provider, because otherwise build()
    * replaces it with permission-derived masks.
    */
   public OwnedItemVisibility visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;
   public List<Device> devices;
   public List<Long> videoFileIds;
   public boolean includeAllRestricted = true;
   /**
    * The audit string reports these entries through CustomField.customFieldsToString, and only
    * when the map is non-empty.
    */
   public Map<CustomField, Variant.Pair> customFields;
   public String freeText;
   /**
    * This is loaded by setFreeText only when the trimmed text is non-null, and holds the text
    * search fields the provider may use.
    */
   public List<CustomField> freeTextFields;
   public Date start;
   public Date end;
   /**
    * The first setStart or setEnd call with a non-null date loads this list, and later calls keep
    * the loaded list.
    */
   public List<CustomField> freeTimeFields;

   public Date creationStart;
   public Date creationEnd;
   public Long batchFetchLastId;
   public Date batchFetchLastValue;
   public boolean onlySharedIncidents;
   public boolean onlyExternalLink;
   /**
    * This flag only affects the audit string when onlyExternalLink is also true.
    */
   public boolean onlyActiveExternalLink;
   public Expression advancedFilter;
   /**
    * The filter starts DISABLED so the audit string omits the clip condition until withClipCount
    * or withNoClips replaces it.
    */
   public ClipCountCondition clipNumberCondition = ClipCountCondition.DISABLED();
   public boolean includePushed = false;
   /**
    * It is true by default, and the audit string records "excludeSite" only when it has been set
    * to false.
    */
   public boolean includeSiteIncidents = true;
   public boolean newlyShared;
   public boolean newlyOwned;
   public PssUserStats loggedInUserStats;

   public Long id;

   /**
    * Builds a live mask and a deleted mask independently from permissions, then narrows both to
    * the categories asked for. For example, suppose the user has INCIDENT_ACCESS_OWNED and
    * INCIDENT_ACCESS_SHARED, with includeLive true, includeDeleted false and owned true. The live
    * mask becomes 1|2=3, the filter is 1, and the result is live 1, deleted 0.
    */
   public static OwnedItemVisibility getPermittedIncidentVisibility(UserPermissionProvider provider,
                                                                    boolean includeLive,
                                                                    boolean includeDeleted,
                                                                    boolean owned,
                                                                    boolean shared,
                                                                    boolean supervised) {
      // visibility bits: 1 = owned, 2 = shared, 8 = supervised, 0x1f = all
      int liveVisibility = 0;
      // Both masks start at zero, so a disabled live or deleted side grants nothing whatever the
      // permissions.
      int deletedVisibility = 0;

      if (includeLive) {
         // An access-all permission sets every bit of 0x1f at once, so the per-category checks are
         // skipped.
         if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_ALL)) {
            liveVisibility |= 0x1f;
         } else {
            if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_OWNED)) {
               liveVisibility |= 1;
            }

            if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_SHARED)) {
               liveVisibility |= 2;
            }
            if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_SUPERVISED)) {
               liveVisibility |= 8;
            }
         }
      }

      if (includeDeleted) {
         // Deleted incidents use their own DELETED_* permissions, so live access does not imply
         // access to deleted incidents.
         if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_ALL)) {
            deletedVisibility |= 0x1f;
         } else {
            if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_OWNED)) {
               deletedVisibility |= 1;
            }

            if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_SHARED)) {
               deletedVisibility |= 2;
            }
            if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_SUPERVISED)) {
               deletedVisibility |= 8;
            }
         }
      }

      // When no category is requested, the masks keep everything permitted. Otherwise the AND
      // keeps only requested bits the user already holds and never adds one; for example,
      // access-all (0x1f) with only supervised requested gives 8.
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

      // The logged-in user from the provider is passed together with both masks.
      return new OwnedItemVisibility(provider.getLoggedInUser(), liveVisibility, deletedVisibility, false);
   }

   /**
    * NONE is an enabled condition with count 0 and operator "<=", while DISABLED is switched off
    * with an empty operator.
    */
   public record ClipCountCondition(boolean enabled, int count, String operator) {
      static ClipCountCondition NONE() {
         return new ClipCountCondition(true, 0, "<=");
      }

      static ClipCountCondition DISABLED() {
         return new ClipCountCondition(false, 0, "");
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         // All three components are compared, with Objects.equals so that a null operator is
         // handled. createAuditString depends on this to recognise a freshly made DISABLED value.
         if (!(o instanceof ClipCountCondition that)) return false;
         return enabled == that.enabled && count == that.count && Objects.equals(operator, that.operator);
      }

      @Override
      public int hashCode() {
         return Objects.hash(enabled, count, operator);
      }
   }

   /**
    * Collects filter settings through chained setters, each of which returns this builder.
    */
   public static class Builder {
      private UserPermissionProvider provider;
      private UiBundle.Accessor accessor;
      private IncidentFilter filter;
      /**
       * These flags live on the builder, not on the filter. They only drive the visibility
       * computed in build() and the entries added to the audit string.
       */
      private boolean owned,
                      shared,
                      supervised,
                      includeLive,
                      includeDeleted,
                      recentlyEdited;
      /**
       * This text is used only in the audit string. The parsed Expression is set separately
       * through setAdvancedFilter, and the two are not checked against each other.
       */
      private String rawAdvancedFilter;

      /**
       * Default constructor
       *
       * @param provider If not null, then the builder will calculate the visibility based on the given
       *                 {@link UserPermissionProvider}.
       */
      public Builder(UserPermissionProvider provider, UiBundle.Accessor accessor) {
         this.provider = provider;
         this.accessor = accessor;
         // Every setter mutates this single instance, which build() returns.
         this.filter = new IncidentFilter();
      }

      public IncidentFilter build() {
         // With a null provider, visibility is left as it is and the
         // owned/shared/supervised/live/deleted flags have no effect on the filter.
         if (provider != null) {
            filter.visibility = getPermittedIncidentVisibility(provider,
                                                               includeLive,
                                                               includeDeleted,
                                                               owned,
                                                               shared,
                                                               supervised);
         }
         return filter;
      }

      /**
       *
       * @return A string containing all filter fields that are set.
       */
      public String createAuditString() {
         // Insertion order is kept, so keys appear in the audit string in the order of the checks
         // below. Flag options are put with a null value, so the key alone marks them.
         LinkedHashMap<String, String> args = new LinkedHashMap<>();
         if (filter.start != null) {
            args.put("earliestDate", accessor.formatLongDateTimeSecs(filter.start));
         }
         if (filter.end != null) {
            args.put("latestDate", accessor.formatLongDateTimeSecs(filter.end));
         }
         if (filter.operators != null) {
            // Operators and owners are rendered with toString and joined with ", ".
            List<String> operatorNames = filter.operators
                    .stream()
                    .map( x -> x.toString())
                    .collect(Collectors.toList());
            args.put("deviceOperators", String.join(", ", operatorNames));
         }
         if (filter.owners != null) {
            List<String> ownerNames = filter.owners
                    .stream()
                    .map( x -> x.toString())
                    .collect(Collectors.toList());
            args.put("owners", String.join(", ", ownerNames));
         }
         if (filter.devices != null) {
            // Devices are listed by their display id rather than by toString.
            List<String> deviceIds = filter.devices
                    .stream()
                    .map( x -> x.getDisplayId())
                    .collect(Collectors.toList());
            args.put("devices", String.join(", ", deviceIds));
         }
         if (owned) {
            args.put("myIncidents", null);
         }
         if (shared) {
            args.put("sharedIncidents", null);
         }
         if (supervised) {
            args.put("supervisedIncidents", null);
         }
         // Deleted without live is reported as "onlyIncludeDeleted", and deleted with live as
         // "includeDeleted". Live alone adds no key.
         if (includeDeleted) {
            if (!includeLive) {
               args.put("onlyIncludeDeleted", null);
            } else {
               args.put("includeDeleted", null);
            }
         }
         if (recentlyEdited) {
            args.put("recentlyEdited", null);
         }
         if (filter.freeText != null) {
            args.put("text", filter.freeText);
         }
         if (filter.videoFileIds != null) {
            // String concatenation uses the list's toString, so ids 3 and 7 appear as "[3, 7]".
            args.put("videoFileIds", "" + filter.videoFileIds);
         }
         if (filter.creationStart != null) {
            args.put("creationStart", accessor.formatLongDateTimeSecs(filter.creationStart));
         }
         if (filter.creationEnd != null) {
            args.put("creationEnd", accessor.formatLongDateTimeSecs(filter.creationEnd));
         }
         if (filter.customFields != null && filter.customFields.size() > 0) {
            args.putAll(CustomField.customFieldsToString(filter.customFields, accessor));
         }
         if (filter.onlySharedIncidents) {
            args.put("onlySharedIncidents", null);
         }
         // onlyActiveExternalLink set without onlyExternalLink adds no key.
         if (filter.onlyExternalLink && !filter.onlyActiveExternalLink) {
            args.put("onlyExternalLinks", null);
         } else if (filter.onlyExternalLink && filter.onlyActiveExternalLink) {
            args.put("onlyActiveExternalLinks", null);
         }
         if (filter.includePushed) {
            args.put("includePushed", null);
         }
         if (!filter.includeSiteIncidents) {
            args.put("excludeSite", null);
         }
         if (!StringUtil.isEmpty(rawAdvancedFilter)) {
            args.put("advancedFilter", rawAdvancedFilter);
         }
         // Any condition other than DISABLED, including NONE, is written with the record's
         // toString, e.g. "ClipCountCondition[enabled=true, count=0, operator=<=]".
         if (!ClipCountCondition.DISABLED().equals(filter.clipNumberCondition)) {
            args.put("clipNumberCondition", String.valueOf(filter.clipNumberCondition));
         }

         return StringUtil.createKeyValueAuditString(args);
      }

      public Builder setOwners(List<PssUserOrGroup> owners) {
         this.filter.owners = owners;
         return this;
      }

      public Builder setOperators(List<PssUserOrGroup> operators) {
         this.filter.operators = operators;
         return this;
      }

      public Builder setDevices(List<Device> devices) {
         this.filter.devices = devices;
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

      public Builder setIncludeLive(boolean includeLive) {
         this.includeLive = includeLive;
         return this;
      }

      public Builder setIncludeDeleted(boolean includeDeleted) {
         this.includeDeleted = includeDeleted;
         return this;
      }

      public Builder setRecentlyEdited(boolean recentlyEdited) {
         this.recentlyEdited = recentlyEdited;
         return this;
      }

      public Builder setCustomFields(Map<CustomField, Variant.Pair> customFields) {
         this.filter.customFields = customFields;
         return this;
      }

      /**
       * customFieldSet is only used when the trimmed text is non-null. A later call with blank
       * text clears freeText but leaves previously loaded freeTextFields in place.
       */
      public Builder setFreeText(String freeText, CustomFieldSet customFieldSet) {
         this.filter.freeText = StringUtil.trimToNull(freeText);
         if (this.filter.freeText != null) {
            this.filter.freeTextFields = customFieldSet.getTextSearchFields(this.provider);
         }
         return this;
      }

      /**
       * customFieldSet is read only for a non-null date while freeTimeFields is still unset, so
       * either setter can trigger the load and only the first one does.
       */
      public Builder setStart(Date start, CustomFieldSet customFieldSet) {
         this.filter.start = start;
         if (start != null && this.filter.freeTimeFields == null) {
            this.filter.freeTimeFields = customFieldSet.getDateSearchFields(this.provider);
         }
         return this;
      }

      public Builder setEnd(Date end, CustomFieldSet customFieldSet) {
         this.filter.end = end;
         if (end != null && this.filter.freeTimeFields == null) {
            this.filter.freeTimeFields = customFieldSet.getDateSearchFields(this.provider);
         }
         return this;
      }

      public Builder setRecentlyDeletedLimit(Date recentlyDeletedLimit) {
         this.filter.recentlyDeletedLimit = recentlyDeletedLimit;
         return this;
      }

      public Builder setVideoFileIds(List<Long> videoFileIds) {
         this.filter.videoFileIds = videoFileIds;
         return this;
      }

      public Builder setIncludeAllRestricted(boolean includeAllRestricted) {
         this.filter.includeAllRestricted = includeAllRestricted;
         return this;
      }

      public Builder setCreationStart(Date creationStart) {
         this.filter.creationStart = creationStart;
         return this;
      }

      public Builder setCreationEnd(Date creationEnd) {
         this.filter.creationEnd = creationEnd;
         return this;
      }

      public Builder setBatchFetchLastId(Long batchFetchLastId) {
         this.filter.batchFetchLastId = batchFetchLastId;
         return this;
      }

      public Builder setBatchFetchLastValue(Date batchFetchLastValue) {
         this.filter.batchFetchLastValue = batchFetchLastValue;
         return this;
      }

      public Builder setOnlySharedIncidents(boolean onlySharedIncidents) {
         this.filter.onlySharedIncidents = onlySharedIncidents;
         return this;
      }

      public Builder setOnlyExternalLink(boolean onlyExternalLink) {
         this.filter.onlyExternalLink = onlyExternalLink;
         return this;
      }

      public Builder setOnlyActiveExternalLink(boolean onlyActiveExternalLink) {
         this.filter.onlyActiveExternalLink = onlyActiveExternalLink;
         return this;
      }

      public Builder setIncludePushed(boolean includePushed) {
         this.filter.includePushed = includePushed;
         return this;
      }

      public Builder setIncludeSiteIncidents(boolean includeSiteIncidents) {
         this.filter.includeSiteIncidents = includeSiteIncidents;
         return this;
      }

      public Builder setAdvancedFilter(Expression advancedFilter) {
         this.filter.advancedFilter = advancedFilter;
         return this;
      }

      /**
       * Only createAuditString reads this value; it does not set advancedFilter.
       */
      public Builder setRawAdvancedFilter(String rawAdvancedFilter) {
         this.rawAdvancedFilter = rawAdvancedFilter;
         return this;
      }

      public Builder setNewlyShared(boolean newlyShared) {
         this.filter.newlyShared = newlyShared;
         return this;
      }

      public Builder setNewlyOwned(boolean newlyOwned) {
         this.filter.newlyOwned = newlyOwned;
         return this;
      }

      public Builder setPssUserStats(PssUserStats loggedInUserStats) {
         this.filter.loggedInUserStats = loggedInUserStats;
         return this;
      }

      /**
       * The count is stored exactly as given together with the operator, so withClipCount(">=", 2)
       * yields enabled, 2 and ">=".
       */
      public Builder withClipCount(String operator, int minClips) {
         this.filter.clipNumberCondition = new ClipCountCondition(true, minClips, operator);
         return this;
      }

      /**
       * This installs NONE, the enabled count-0 "<=" condition, in place of the DISABLED default.
       */
      public Builder withNoClips() {
         this.filter.clipNumberCondition = ClipCountCondition.NONE();
         return this;
      }
   }
}
