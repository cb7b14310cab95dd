/*
 * Serves the /videos REST endpoints: listing and searching video records, creating import records
 * ahead of an upload, opening feed subscriptions that push search results, looking videos up by
 * URN or media UUID, and queueing moves of a video's file between file spaces. Both getList and
 * subscribe build a VideoFileFilter through its Builder from request data. Each first checks
 * location and scheduled-deletion permissions, then writes a search audit entry. getList then
 * queries at once through findVideos and createVideoJson, while subscribe hands the filter to a
 * VideoFileSubscription. The showPrerecord flag is true only on the instance returned for the 'p'
 * sub-path, which passes it on to its searches, lookups and conversions. Database reads run in
 * short read-only PssHibernateThreadContext blocks.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionEvaluator;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.logic.filestore.FileMoveBackgroundTask;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.BurninDefaultVisibilityPolicy;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSavedSearch;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.VideoCustomFieldHolder;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.IncludeInWadl;
import com.albenex.pss.manager.webserver.api.dto.CreateAvailableVideoSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldValueAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.manager.webserver.api.dto.VideoFileOrderAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoMoveFileSpaceRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoUploadResultAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.hibernate.Hibernate;
import org.springframework.stereotype.Controller;

/**
 * Methods carrying their own PssPermissionRequired declare a separate permission set: VIDEO_IMPORT
 * for createImport and STORAGE_CONFIG_EDIT for move and moveCount.
 */
@Controller
@Path("/videos")
@Tag(name = "Videos")
@IncludeInWadl
@IncludeInOpenApi
@Description(title = "Video Files", value = "The video files resource represents individual video files in the "
        + "system, and can be used to import videos or to retrieve information about them.")
@PssPermissionRequired({PssPermission.VIDEO_ACCESS_ALL, PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED,
    PssPermission.VIDEO_ACCESS_SUPERVISED, PssPermission.VIDEO_ACCESS_DELETED_ALL, PssPermission.VIDEO_ACCESS_DELETED_OWNED,
    PssPermission.VIDEO_ACCESS_DELETED_SHARED, PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED})
@SecurityRequirements({
    @SecurityRequirement(name = "Api-Key-Basic"),
    @SecurityRequirement(name = "Api-Key-Digest")
})
public class VideoFilesResource extends PssRootResource
{
    // Accepted by sanitizeVideoFileSortOrder after the order parameter is lower-cased. 'record'
    // and 'record_desc' both map to STARTTIME_DESC, so either spelling gives newest-recorded
    // first.
    public static final String ORDER_RECORD_DESC_OLD = "record";
    public static final String ORDER_RECORD_DESC = "record_desc";
    public static final String ORDER_RECORD_ASC = "record_asc";
    // Maps to DOWNLOADTIME_DESC. The switch has no ascending download order.
    public static final String ORDER_DOWNLOAD = "download";
    //
    private final static int MAX_FETCH_SIZE = 100;
    //
    private boolean showPrerecord;

    // Called only from getPrerecordViewOfVideos, after it checks VIEW_PRERECORDINGS. No other code
    // in this class assigns showPrerecord, so instances made by the public constructor keep false.
    private VideoFilesResource(boolean showPrerecord) {
        this.showPrerecord = showPrerecord;
    }

    // showPrerecord keeps its default of false here, so searches made through /videos itself pass
    // false as includePreRecordings.
    public VideoFilesResource() {
        // Default constructor for the root resource
    }

    // Sub-resource locator for /videos/savedSearch; it hands the current resource context to the
    // saved-search resource, and @Hidden keeps it out of the OpenAPI output.
    @Path("/savedSearch")
    @Hidden
    public VideoFilesSavedSearchResource savedSearch() {
        return new VideoFilesSavedSearchResource(getResourceContext());
    }

    // Locator for /videos/p. Paths below it are served by a second VideoFilesResource whose
    // showPrerecord is true, so those endpoints include prerecordings wherever this class passes
    // the flag on.
    @Path("p")
    @HideInWadl
    @Hidden
    public VideoFilesResource getPrerecordViewOfVideos() {
        // The permission is checked once, when the locator runs. A caller without
        // VIEW_PRERECORDINGS gets 403 before any /videos/p method is reached.
        if (!hasPermission(PssPermission.VIEW_PRERECORDINGS)) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        VideoFilesResource result = new VideoFilesResource(true);
        // The new instance is created here rather than by the JAX-RS runtime, so it receives this
        // request's resource context explicitly, as the other sub-resources do through
        // getResourceContext().
        result.setResourceContext(this);
        return result;
    }

    // Uses two read-only contexts. The first resolves users, devices and permissions into a filter
    // builder, and the second runs the query and converts the results. The order string is
    // validated and the search audited between the two.
    @GET
    @Description("Reads all videos in the system, filtered by user permissions and optionally by query parameters.")
    @Operation(summary = "Reads all videos in the system, filtered by user permissions and optionally by query parameters.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Video files",
                content = @Content(
                    mediaType = "application/json",
                    array = @ArraySchema(schema = @Schema(implementation = VideoFileAdto.class))
                )
            ),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
            @ApiResponse(responseCode = "408", description = "Video Files took longer than max allowed time.")
        }
    )
    @SuppressWarnings({"squid:S00107"}) // too many parameters
    public List<VideoFileAdto> getList(
        @QueryParam("start") @Parameter(description = "Limit to videos ending on or after this time") Long start,
        @QueryParam("end") @Parameter(description = "Limit to videos starting on or before this time") Long end,
        @QueryParam("limit") @Parameter(description = "Maximum number of results to return") int limit,
        @QueryParam("continueFrom") @Parameter(
            description = "Id of video to continue returning results from - use in conjunction with limit to page through results"
        ) long continueFromId,
        @QueryParam("owner") @Parameter(description = "Limit to videos owned by users with one of these usernames") List<String> ownerNames,
        @QueryParam("operator") @Parameter(
            description = "Limit to videos recorded by operators with one of these usernames") List<String> operatorNames,
        @QueryParam("device") @Parameter(description = "Limit to videos recorded on devices with one of these names") List<String> deviceNames,
        @QueryParam("incidentStatus") @Parameter(
            description = "If true, limit to videos attached to incidents; if false, limit to videos not attached to incidents")
            Boolean incidentStatus,
        @QueryParam("urn") @Parameter(
            description = "Limit to the video with this unique resource name or recording UUID. This parameter refers to \"Video ID\" in the Web UI")
            String urn,
        @QueryParam("recordingUuid") @Parameter(description = """
Is an ID which identifies a specific recording. If a single long recording is split into multiple files, \
all the files will have the same Recording ID. This parameter refers to "Recording ID" in the Web UI""") String recordingUuid,
        @QueryParam("owned") @Parameter(
            description = "Limit to videos owned by the current user") boolean owned,
        @QueryParam("shared") @Parameter(
            description = "Limit to videos shared to the current user") boolean shared,
        @QueryParam("supervised") @Parameter(
            description = "Limit to videos owned by users supervised by the current user") boolean supervised,
        @QueryParam("thumbnail") @Parameter(
            description = "If set to GALLERY or SINGLE, include a link to a resource to access a thumb image for this video") ThumbnailMode thumbnailMode,
        @QueryParam("includeLive") @DefaultValue("true") @Parameter(
            description = "Include video records whose media files have not been marked for deletion.") boolean includeLive,
        @QueryParam("includeDeleted") @Parameter(
            description = "Include video records whose media files have been marked for deletion.") boolean includeDeleted,
        @QueryParam("includeUnbookmarked") @DefaultValue("true") @Parameter(
            description = "Include videos that have not been bookmarked during recording.") boolean includeUnbookmarked,
        @QueryParam("includeNoLocation") @DefaultValue("true") @Parameter(
            description = "Include videos that have no location data.") boolean includeNoLocation,
        @QueryParam("order") @Parameter(
            description = """
How to order the results: 'record' to order by recording time, 'download' to order by download time.  \
By default, videos will be ordered by recording time.""") String orderStr,
        @QueryParam("lat") @Parameter(description = "Latitude of target for location-based search") Double locLat,
        @QueryParam("lng") @Parameter(description = "Longitude of target for location-based search") Double locLng,
        @QueryParam("radius") @Parameter(description = "Distance from target (in metres) for location-based search") Double locRadius,
        @QueryParam("onlySharedVideos") @Parameter(
            description = "Limit to videos that have been shared with the user") boolean onlySharedVideos,
        @QueryParam("downloadLocation") @Parameter(description = "Location from which video was downloaded.") String downloadLocation,
        @QueryParam("advancedFilter") @Parameter(description = "Advanced search expression.") String advancedFilter,
        @QueryParam("detailed") @Parameter(description = "Include detailed video properties.") boolean detailed,
        @QueryParam("mgroupid") String mgroupid,
        @QueryParam("searchAs") @Parameter(description = "Search as a specific user.") String searchAs,
        @QueryParam("text") String text,
        @QueryParam("deletedNextDays") @Parameter(description = "Number of days left for the video to be be deleted.") Double deletedNextDays,
        @QueryParam("importSignature") @Parameter(description = "Import signature associated with the imported asset.") String importSignature,
        @QueryParam("newlyShared") @Parameter(description = "Search videos recently shared with the logged in user.") boolean newlyShared,
        @QueryParam("newlyOwned") @Parameter(description = "Search videos recently owned by the logged in user.") boolean newlyOwned,
        @QueryParam("newlyDownloaded")
            @Parameter(description = "Search videos recently downloaded by the logged in user.") boolean newlyDownloaded,
        @QueryParam("includeRedacted") @Parameter(description = "Include redacted media.") boolean includeRedacted,
        @QueryParam("includeRoutineRecording") @Parameter(description = "Include routine media.") boolean includeRoutineRecording
    ) {
        // The location check needs both lat and lng to be present. A request with only one of them
        // passes this check, and no location filter is set below either.
        // Each check only fires when its own parameter is given, so callers without these
        // permissions can still search without that filter.
        checkSearchPermissions(locLat != null && locLng != null, deletedNextDays);
        // Zero or negative limits become MAX_FETCH_SIZE, which is 100; an omitted int query
        // parameter arrives as 0 and is defaulted the same way. A positive value is kept as given,
        // so 500 stays 500.
        limit = sanitizeLimit(limit);
        //
        CustomFieldSet cfSet = getCustomFieldSet();
        // Declared outside the try so that the builder, filled while the read-only context is
        // open, can still be built and audited after that context closes.
        VideoFileFilter.Builder builder;
        //
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            // Widens the requested window by five seconds on each side. For example,
            // start=1,000,000 ms gives a filter start of 995,000 ms, and end=2,000,000 ms gives
            // 2,005,000 ms, so videos whose times fall just outside the exact bounds still match.
            Date startDate = DateUtil.plusMillis(dateTimeFromLong(start), -5000l);
            Date endDate = DateUtil.plusMillis(dateTimeFromLong(end), 5000l);
            // We need the context to do the filtering
            UserPermissionProvider provider = getVisitOrImpersonateUserProvider(searchAs);
            // availableOnly is always true for this listing. includeUnbookmarked is forced to true
            // unless the provider holds VIDEO_SEARCH_BOOKMARKED, so a user without that permission
            // cannot exclude unbookmarked videos. sanitizeUrn turns urn into a pattern, and
            // sanitizeUuid parses recordingUuid, failing the request on invalid text. Custom field
            // values are read from the request's own query parameters through
            // CustomFieldResourceUtil.
            builder = new VideoFileFilter.Builder(provider, getLogic().getServerBundle())
                          .setStart(startDate)
                          .setEnd(endDate)
                          .setOperators(sanitizeUsersAndGroupsFromNames(operatorNames))
                          .setOwners(sanitizeUsersAndGroupsFromNames(ownerNames))
                          .setDevices(sanitizeDevicesFromWildcards(deviceNames))
                          .setIncidentStatus(incidentStatus)
                          .setAvailableOnly(true)
                          .setUrn(sanitizeUrn(urn))
                          .setIncludeRestricted(hasPermission(PssPermission.VIDEO_LIST_RESTRICTED, provider))
                          .setIncludeLive(includeLive)
                          .setIncludeDeleted(includeDeleted)
                          .setOwned(owned)
                          .setShared(shared)
                          .setSupervised(supervised)
                          .setIncludePreRecordings(showPrerecord)
                          .setIncludeUnbookmarked(hasPermission(PssPermission.VIDEO_SEARCH_BOOKMARKED, provider) ? includeUnbookmarked : true)
                          .setLocation(
                              locLat != null && locLng != null ? new GeoLocation(locLat, locLng) : null,
                              locRadius)
                          .setIncludeNoLocation(includeNoLocation)
                          .setOnlySharedVideos(onlySharedVideos)
                          .setDownloadLocation(downloadLocation)
                          .setCustomFields(cfSet, CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), 
                                                                                                    cfSet, 
                                                                                                    CustomFieldResourceUtil.getCustomFieldQueryParams(this)))
                          .setAdvancedFilter(parseAdvancedFilter(advancedFilter), advancedFilter)
                          .setText(text, cfSet)
                          .setRecordingUuid(sanitizeUuid(recordingUuid))
                          .setDeletedNextDays(deletedNextDays)
                          .setImportSignature(importSignature)
                          .setNewlyShared(newlyShared)
                          .setNewlyOwned(newlyOwned)
                          .setNewlyDownloaded(newlyDownloaded)
                          .setIncludeRedacted(includeRedacted)
                          .setIncludeRoutineRecording(includeRoutineRecording);
            // User statistics are loaded only when one of the newly* flags is set, and they are
            // fetched here, while the read-only context is still open.
            if (newlyShared || newlyOwned || newlyDownloaded) {
                builder.setPssUserStats(getLoggedInUserStats(provider.getLoggedInUser().getPssUser()));
            }
        }
        // build() runs after the first context has closed, and both the filter and its audit
        // string come from the builder state gathered above.
        VideoFileFilter filter = builder.build();
        // An unknown order string fails with 400 at this point, after the filter is built but
        // before the audit entry and the query.
        VideoFileSortOrder order = sanitizeVideoFileSortOrder(orderStr);
        // The search is audited before it runs, so a query that later fails still leaves an audit
        // record.
        addSearchAuditEntry(builder.createAuditString());
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
           // A second read-only context covers the query and the conversion. The deletion policy
           // from the current settings goes to the database find, and continueFromId 0 means no
           // starting entity.
           final List<VideoFile> videos = findVideos(ctxt, filter, order, limit, continueFromId, getLogic().settingsLogic().getSettings().getDeletionPolicy());
            // getList passes no verification result, location list or thumbnail offset, so each
            // ADTO is built without them. The media group comes from mgroupid.
            return createVideoJson(videos, getMediaGroup(mgroupid), getCustomFieldSet(), getVisit(), detailed, null, null, thumbnailMode, null, showPrerecord,
                                   getLogic(), getResponseMediaCookieTarget(), getLocale());
        }
    }


    // Fetches the MEDIA custom field set. getList calls it twice per request, once for the filter
    // and once for the JSON conversion.
    private CustomFieldSet getCustomFieldSet() {
        return getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
    }
    
    // The regex admits only digits, so non-numeric ids never reach this locator. An id of 0
    // returns null instead of a resource.
    @Path("/{videoId:\\d+}")
    public VideoFileResource getRecordingResource(@PathParam("videoId") long videoId) {
        if (videoId != 0) {
            return new VideoFileResource(getResourceContext(), videoId, showPrerecord);
        }
        return null;
    }

    // Hidden locator that exposes the MEDIA custom field definitions under /videos/customFields.
    @Path("/customFields")
    @Hidden
    public CustomFieldsResource getCustomFields() {
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.MEDIA);
    }

    // Same CustomFieldsResource, but serving the PLAYBACK_REASON family under
    // /videos/playbackReasonFields.
    @Path("/playbackReasonFields")
    @Hidden
    public CustomFieldsResource getPlaybackReasonFields() {
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.PLAYBACK_REASON);
    }

    // Serves as the request body for subscribe and as the value a saved search stores:
    // getSavedSearchData returns savedSearch.getFilter() as this class. Boxed Boolean fields such
    // as includeLive tell an absent value from false, and subscribe reads absent as true.
    @SuppressWarnings({"PMD.FieldNamingConventions"}) // just a JSON ADTO
    public static class VideoFilesSubscriptionAdto extends CreateSubscriptionRequestAdto implements Serializable
    {
        // Fixed serial version for Serializable. Changing it stops earlier serialised instances
        // from deserialising.
        private static final long serialVersionUID = 1L;
        //
        public Long savedSearchId;
        // subscribe widens these by five seconds in the ad hoc branch, but uses saved-search
        // values as stored.
        public Date start;
        public Date end;
        // Passed through sanitizeLimit in subscribe, so 0 becomes 100.
        public int limit;
        public boolean fixedLength;
        public List<String> ownerNames;
        public List<String> operatorNames;
        public List<String> deviceNames;
        public String urn;
        public boolean owned;
        public boolean shared;
        public boolean supervised;
        public Boolean incidentStatus;
        // Null counts as true in both subscribe branches, matching the true default of getList's
        // query parameter.
        public Boolean includeUnbookmarked;
        // Null counts as true in both subscribe branches, like includeUnbookmarked.
        public Boolean includeLive;
        public boolean includeDeleted;
        // subscribe replaces null here with true before either branch runs.
        public Boolean includeNoLocation;
        public ThumbnailMode thumbnail;
        public Double thumbnailOffset;
        // A non-null location alone triggers the location permission check in subscribe; radius is
        // handed to setLocation alongside it.
        public GeoLocationAdto location;
        public Double radius;
        public String order;
        public boolean onlySharedVideos;
        public String downloadLocation;
        public String mgroupid;
        public String advancedFilter;
        // Converted by parseCustomFieldValues, where a null or empty list adds no custom field
        // criteria.
        public List<CustomFieldValueAdto> customValues;
        // Only the request's own searchAs is used to resolve the provider. A saved search's stored
        // value is not read.
        public String searchAs;
        public String text;
        public Double deletedNextDays;
        public String recordingUuid;


        public String importSignature;
        public boolean newlyShared;
        public boolean newlyOwned;
        public boolean newlyDownloaded;
        public boolean includeRedacted;
        public boolean includeRoutineRecording;
        // Handed to the builder's setMinDuration and setMaxDuration; getList has no matching
        // parameters.
        public Integer minDuration;
        public Integer maxDuration;
        // mediaDurationType and mediaDurationUnit take part in equals, but subscribe in this class
        // does not read them.
        public String mediaDurationType;
        public String mediaDurationUnit;
        //
        public static class VideoFilesSubscriptionAdtoUserType extends JsonUserType<VideoFilesSubscriptionAdto>
        {
            /**
             * Passes this ADTO's class to the JsonUserType constructor.
             */
            public VideoFilesSubscriptionAdtoUserType() {
                super(VideoFilesSubscriptionAdto.class);
            }
        }

        // Value equality over every field declared in this class, savedSearchId included.
        // Inherited fields such as feedId are not compared. Lists are compared element by element
        // in order, so owner lists [a, b] and [b, a] are unequal.
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // An exact class match rather than instanceof, so a subclass instance never equals an
            // instance of this class.
            if (getClass() != obj.getClass()) {
                return false;
            }
            VideoFilesSubscriptionAdto other = (VideoFilesSubscriptionAdto) obj;
            // thumbnail is an enum and is compared with ==. location and customValues depend on
            // the equals methods of their own classes.
            return Objects.equals(this.start, other.start)
                && Objects.equals(this.end, other.end)
                && this.limit == other.limit
                && this.fixedLength == other.fixedLength
                && Objects.equals(this.ownerNames, other.ownerNames)
                && Objects.equals(this.operatorNames, other.operatorNames)
                && Objects.equals(this.deviceNames, other.deviceNames)
                && Objects.equals(this.urn, other.urn)
                && this.owned == other.owned
                && this.shared == other.shared
                && this.supervised == other.supervised
                && Objects.equals(this.incidentStatus, other.incidentStatus)
                && Objects.equals(this.includeUnbookmarked, other.includeUnbookmarked)
                && Objects.equals(this.includeLive, other.includeLive)
                && this.includeDeleted == other.includeDeleted
                && Objects.equals(this.includeNoLocation, other.includeNoLocation)
                && this.thumbnail == other.thumbnail
                && Objects.equals(this.thumbnailOffset, other.thumbnailOffset)
                && Objects.equals(this.location, other.location)
                && Objects.equals(this.radius, other.radius)
                && Objects.equals(this.order, other.order)
                && this.onlySharedVideos == other.onlySharedVideos
                && Objects.equals(this.downloadLocation, other.downloadLocation)
                && Objects.equals(this.mgroupid, other.mgroupid)
                && Objects.equals(this.advancedFilter, other.advancedFilter)
                && Objects.equals(this.customValues, other.customValues)
                && Objects.equals(this.searchAs, other.searchAs)
                && Objects.equals(this.text, other.text)
                && Objects.equals(this.deletedNextDays, other.deletedNextDays)
                && Objects.equals(this.recordingUuid, other.recordingUuid)
                && Objects.equals(this.importSignature, other.importSignature)
                && this.newlyShared == other.newlyShared
                && this.newlyOwned == other.newlyOwned
                && this.newlyDownloaded == other.newlyDownloaded
                && Objects.equals(this.savedSearchId, other.savedSearchId)
                && this.includeRedacted == other.includeRedacted
                && this.includeRoutineRecording == other.includeRoutineRecording
                && Objects.equals(this.minDuration, other.minDuration)
                && Objects.equals(this.maxDuration, other.maxDuration)
                && Objects.equals(this.mediaDurationType, other.mediaDurationType)
                && Objects.equals(this.mediaDurationUnit, other.mediaDurationUnit);
        }
    }

    // Validation runs in a fixed order: body, device identifiers, file name, media type, then
    // licence. Each failure returns before any database work, and only afterwards are the operator
    // and device resolved and the record saved.
    @POST
    @Path("import")
    @PssPermissionRequired(PssPermission.VIDEO_IMPORT)
    @Description(value = "Create a new Video record and return the details.  Once created, upload "
        + "the file by posting to /api-upload/video/[id], where [id] is the id field returned in the "
        + "video details.  The upload post MUST set the Content-Length http header.", target="method")
    @Operation(summary = "Create a new Video record and return the details.  Once created, upload "
        + "the file by posting to /api-upload/video/[id], where [id] is the id field returned in the "
        + "video details.  The upload post MUST set the Content-Length http header.", 
        responses = {
            @ApiResponse(responseCode = "200", description = "Video upload results",
                content = @Content(mediaType = "application/json",
                    schema = @Schema(implementation = VideoUploadResultAdto.class))),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
            @ApiResponse(responseCode = "408", description = "Video upload result took longer than max allowed time.")
        }
    )
    public VideoUploadResultAdto createImport(VideoUploadMetadataAdto data) {
        // A missing body is refused with noData() before any other check.
        if (data == null) {
            throw noData();
        }
        // Check the data and create the video
        if (StringUtil.isEmpty(data.deviceLongId) && StringUtil.isEmpty(data.deviceName)) {
            throw new WebApplicationException(Response
                                             .status(Response.Status.BAD_REQUEST)
                                             .entity("No deviceLongId or deviceName")
                                             .build());
        }
        // The name is sanitised before both the empty check and type detection, so a name that
        // sanitises to nothing is rejected as 'No fileName'.
        String fileName = FileUtil.sanitizeFilename(data.fileName);
        if (StringUtil.isEmpty(fileName)) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No fileName").build());
        }
        // The type is judged from the sanitised name only. Non-media types are refused, and the
        // message depends on whether the asset import feature is licensed.
        PssFileType fileType = PssFileType.fromFileName(fileName);
        if (!fileType.isMedia()) {
            String responseMessage;
            if (PssOptionalFeature.hasAssetImport()) {
                responseMessage = "You must use the Asset Import tool to import this kind of file";
            } else {
                responseMessage = "Not a valid file type";
            }
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(responseMessage).build());
        }
        // PSS files need no import licence. A file counts as PSS if its type is PSS, or if it is
        // MP4 with a name starting 'PSS-' in any case: 'pss-01.mp4' upper-cases to 'PSS-01.MP4'
        // and qualifies, while 'clip.mp4' needs the IMPORT feature.
        boolean isPssFile = (fileType == PssFileType.PSS)
                                || (fileType == PssFileType.MP4 && fileName.toUpperCase().startsWith("PSS-"));
        if (!isPssFile && !PssOptionalFeature.hasImport()) {
            // A missing licence is reported as 401 with the errorNoLicence key and the IMPORT
            // feature.
            throw new PssWebApplicationException(Response.Status.UNAUTHORIZED, "errorNoLicence", PssOptionalFeature.IMPORT);
        }
        // A missing start time becomes the current time. It is written back into data, so
        // addAuditEntry later uses the same value.
        if (data.startTime == null) {
            data.startTime = new Date();
        }
        Device device = null;
        PssUserOrGroup operator; 
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // An explicit operator is resolved through sanitizeUserFromDto with the
            // errorOperatorIsGroup key; without one, the logged-in user becomes the operator.
            if (data.operator != null) {
                operator = sanitizeUserFromDto(data.operator, false, "errorOperatorIsGroup");
            } else {
                operator = getLoggedInPssUser();
            }
            if (operator == null) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No operator").build());
            }
            // Devices are looked up by deviceLongId first, then by deviceName as a display id,
            // taking the first match when several devices share that name.
            if (!StringUtil.isEmpty(data.deviceLongId)) {
                device = ctxt.db.devices.find(data.deviceLongId);
            }
            if (device == null && !StringUtil.isEmpty(data.deviceName)) {
                List<Device> devices = ctxt.db.devices.findByDisplayId(data.deviceName);
                if (!devices.isEmpty()) {
                    device = devices.get(0);
                }
            }
        }
        // A device is created only when the request asks for it, and outside the read-only
        // context. Each missing identifier is filled from the other, so a lone deviceName 'Cam'
        // gives both id and name 'Cam'.
        if (device == null && data.createDeviceIfMissing) {
            DeviceMetadata deviceMetadata =
                    new DeviceMetadata((data.deviceLongId != null) ? data.deviceLongId : data.deviceName,
                                       (data.deviceName != null) ? data.deviceName : data.deviceLongId,
                                       0, false);
            device = getLogic().configureDevice(deviceMetadata);
        }
        // Reached when no device matched and creation was not requested, or when configureDevice
        // returned none; both cases are reported as 500.
        if (device == null) {
            throw new WebApplicationException(
                Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed to find device").build());
        }
        // A single-element array lets the lambda below record its decision. It stays false if
        // saveOrUpdateVideoFileForImportedFile never calls the callback.
        final boolean[] proceed = {false};
        // The callback returns true when the video's content is not yet okay, and the same value
        // decides whether the import audit entry is written. A record whose content is already
        // okay gets no new audit entry here.
        VideoFile vf = getLogic().videoLogic().saveOrUpdateVideoFileForImportedFile(
                device, fileName, operator, data.startTime, data.endTime, false, null, video -> {
            proceed[0] = !video.isContentOkay();
            return proceed[0];
        });
        if (proceed[0]) {
            addAuditEntry(data, device, vf);
        }
        // The third value is true only when the content is okay and a deletion time stamp is set;
        // whenever the content is not okay it is false.
        return new VideoUploadResultAdto(vf.getId(), vf.isContentOkay(), vf.isContentOkay() && vf.getDeletionTimeStamp() != null);
    }

    @GET
    @Path("video-order")
    @PssPermissionRequired
    @Operation(summary = "Order Video file list",
        responses = {
            @ApiResponse(responseCode = "200", description = "Video file order",
                content = @Content(mediaType = "application/json",
                    schema = @Schema(implementation = VideoFileOrderAdto.class))),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
            @ApiResponse(responseCode = "408", description = "Video file order took longer than max allowed time.")
        }
    )
    public VideoFileOrderAdto getVideoFileOrder(){
        // Returns the dashboard ordering mode from the current settings; nothing from the request
        // is read.
        VideoFileOrderAdto adto = new VideoFileOrderAdto();
        adto.order = getLogic().getSettings().get().getDashboardVideoOrderByMode();
        return adto;
    }

    // The audit time is data.startTime rather than the time of the import. The message uses the
    // raw data.fileName, not the sanitised one.
    private void addAuditEntry(VideoUploadMetadataAdto data, Device device, VideoFile vf) {
        final String message = data.fileName + " is imported successfully.";
        AuditEntry auditEntry =
                new AuditEntry(data.startTime, AuditEntry.EventType.IMPORT_FILE_METADATA, getAuditSession(), message);
        auditEntry.setAffectedVideoFile(vf);
        auditEntry.setAffectedUser(getAuditUser());
        auditEntry.setAffectedDevice(device);
        getLogic().log(auditEntry);
    }

    // Builds a filter as getList does, but from a JSON body, and hands it to a
    // VideoFileSubscription on the feed named by feedId instead of querying at once. The response
    // carries only the subscription id.
    @POST
    @Path("subscribe")
    @Produces("application/json")
    @HideInWadl
    @Hidden
    public CreateSubscriptionResponseAdto subscribe(VideoFilesSubscriptionAdto data) {
        // Check the data and create the subscription
        if (data == null) {
            throw noData();
        }
        // Written back into data before either branch runs. The saved-search branch then uses its
        // own stored value instead.
        data.includeNoLocation = (data.includeNoLocation == null) || data.includeNoLocation;
        //
        FeedController controller = getFeedController(data.feedId);
        // limit, order, thumbnail settings and mgroupid come from the request body in both
        // branches. The widened start and end on the next lines are used only by the ad hoc
        // branch.
        int limit = sanitizeLimit(data.limit);
        Date startDate = DateUtil.plusMillis(data.start, -5000l);
        Date endDate = DateUtil.plusMillis(data.end, 5000l);
        CustomFieldSet cfSet = getCustomFieldSet();
        //
        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(data.searchAs);
        VideoFileFilter.Builder builder = new VideoFileFilter.Builder(provider, getLogic().getServerBundle());
        // Filter criteria come from the stored ADTO. Its start and end are used without the
        // five-second widening. This branch sets no includePreRecordings and loads no user
        // statistics, even when the stored newly* flags are set.
        if (null != data.savedSearchId) {
            // Handle existing saved search
            VideoFilesSubscriptionAdto dataFromSavedSearch = getSavedSearchData(data.savedSearchId);
            // Permissions are checked against the saved criteria, where location counts as present
            // whenever the stored location object is non-null.
            checkSearchPermissions(dataFromSavedSearch.location != null, dataFromSavedSearch.deletedNextDays);
            builder.setStart(dataFromSavedSearch.start)
                .setEnd(dataFromSavedSearch.end)
                .setOwners(sanitizeUsersAndGroupsFromNamesAndWildcards(dataFromSavedSearch.ownerNames))
                .setOperators(sanitizeUsersAndGroupsFromNamesAndWildcards(dataFromSavedSearch.operatorNames))
                .setDevices(sanitizeDevicesFromWildcards(dataFromSavedSearch.deviceNames))
                .setIncidentStatus(dataFromSavedSearch.incidentStatus)
                .setAvailableOnly(true)
                .setUrn(sanitizeUrn(dataFromSavedSearch.urn))
                .setIncludeUnbookmarked(dataFromSavedSearch.includeUnbookmarked == null || dataFromSavedSearch.includeUnbookmarked)
                .setIncludeLive(dataFromSavedSearch.includeLive == null || dataFromSavedSearch.includeLive)
                .setIncludeDeleted(dataFromSavedSearch.includeDeleted)
                .setOwned(dataFromSavedSearch.owned)
                .setShared(dataFromSavedSearch.shared)
                .setSupervised(dataFromSavedSearch.supervised)
                .setIncludeRestricted(hasPermission(PssPermission.VIDEO_LIST_RESTRICTED, provider))
                .setLocation(GeoLocationAdto.toLocation(dataFromSavedSearch.location), dataFromSavedSearch.radius)
                .setIncludeNoLocation(dataFromSavedSearch.includeNoLocation)
                .setOnlySharedVideos(dataFromSavedSearch.onlySharedVideos)
                .setDownloadLocation(dataFromSavedSearch.downloadLocation)
                .setCustomFields(cfSet, parseCustomFieldValues(cfSet, dataFromSavedSearch.customValues))
                .setAdvancedFilter(parseAdvancedFilter(dataFromSavedSearch.advancedFilter), dataFromSavedSearch.advancedFilter)
                .setText(dataFromSavedSearch.text, cfSet)
                .setRecordingUuid(sanitizeUuid(dataFromSavedSearch.recordingUuid))
                .setDeletedNextDays(dataFromSavedSearch.deletedNextDays)
                .setImportSignature(dataFromSavedSearch.importSignature)
                .setNewlyShared(dataFromSavedSearch.newlyShared)
                .setNewlyOwned(dataFromSavedSearch.newlyOwned)
                .setNewlyDownloaded(dataFromSavedSearch.newlyDownloaded)
                .setIncludeRedacted(dataFromSavedSearch.includeRedacted)
                .setIncludeRoutineRecording(dataFromSavedSearch.includeRoutineRecording)
                .setMinDuration(dataFromSavedSearch.minDuration)
                .setMaxDuration(dataFromSavedSearch.maxDuration);
        } else {
            // Handle adhoc search
            checkSearchPermissions(data.location != null, data.deletedNextDays);
            // Same criteria as getList, with these differences: owners and operators go through
            // the wildcard-aware sanitiser, the location comes from one object instead of separate
            // lat and lng, and minimum and maximum durations are also set.
            builder.setStart(startDate)
                .setEnd(endDate)
                .setOwners(sanitizeUsersAndGroupsFromNamesAndWildcards(data.ownerNames))
                .setOperators(sanitizeUsersAndGroupsFromNamesAndWildcards(data.operatorNames))
                .setDevices(sanitizeDevicesFromWildcards(data.deviceNames))
                .setIncidentStatus(data.incidentStatus)
                .setAvailableOnly(true)
                .setUrn(sanitizeUrn(data.urn))
                .setIncludeUnbookmarked(data.includeUnbookmarked == null || data.includeUnbookmarked)
                .setIncludeLive(data.includeLive == null || data.includeLive)
                .setIncludeDeleted(data.includeDeleted)
                .setOwned(data.owned)
                .setShared(data.shared)
                .setSupervised(data.supervised)
                .setIncludeRestricted(hasPermission(PssPermission.VIDEO_LIST_RESTRICTED, provider))
                .setIncludePreRecordings(showPrerecord)
                .setLocation(GeoLocationAdto.toLocation(data.location), data.radius)
                .setIncludeNoLocation(data.includeNoLocation)
                .setOnlySharedVideos(data.onlySharedVideos)
                .setDownloadLocation(data.downloadLocation)
                .setCustomFields(cfSet, parseCustomFieldValues(cfSet, data.customValues))
                .setAdvancedFilter(parseAdvancedFilter(data.advancedFilter), data.advancedFilter)
                .setText(data.text, cfSet)
                .setRecordingUuid(sanitizeUuid(data.recordingUuid))
                .setDeletedNextDays(data.deletedNextDays)
                .setImportSignature(data.importSignature)
                .setNewlyShared(data.newlyShared)
                .setNewlyOwned(data.newlyOwned)
                .setNewlyDownloaded(data.newlyDownloaded)
                .setIncludeRedacted(data.includeRedacted)
                .setIncludeRoutineRecording(data.includeRoutineRecording)
                .setMinDuration(data.minDuration)
                .setMaxDuration(data.maxDuration);
            // As in getList, user statistics are loaded only when a newly* flag is set.
            if (data.newlyShared || data.newlyOwned || data.newlyDownloaded) {
                builder.setPssUserStats(getLoggedInUserStats(provider.getLoggedInUser().getPssUser()));
            }
        }
        VideoFileFilter filter = builder.build();
        // The audit entry is written once, when the subscription is created; fetchMore in this
        // class writes none.
        addSearchAuditEntry(builder.createAuditString());
        // An unknown order string fails with 400 while these arguments are evaluated, which is
        // after the audit entry above has been written. The subscription also keeps this request's
        // visit, locale and the media group resolved from mgroupid.
        VideoFileSubscription subscription = new VideoFileSubscription(controller, filter, 
                sanitizeVideoFileSortOrder(data.order), 
                limit, 
                data.fixedLength, 
                data.thumbnail, data.thumbnailOffset,
                false, 
                showPrerecord,
                getLogic(),
                getVisit(), 
                getMediaGroup(data.mgroupid), 
                getLocale()
        );
        // The subscription is registered only after construction succeeds. The id returned here is
        // what fetchMore later takes as subscriptionId.
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // Returns the saved search's stored ADTO, or 404 if the id is unknown. getFilter is called
    // after the read-only context has closed.
    private VideoFilesSubscriptionAdto getSavedSearchData(long savedSearchId) {
        VideoFileSavedSearch savedSearch;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            savedSearch = ctxt.db.videoFileSavedSearches.get(savedSearchId);
            if (savedSearch == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
        }
        return savedSearch.getFilter();
    }

    // The permission checks of the location and scheduled deletion filters, for getList and subscriptions.
    private void checkSearchPermissions(boolean byLocation, Double deletedNextDays) {
        // These checks use the caller's own permissions, not the searchAs user's. A missing
        // VIDEO_SEARCH_LOCATION only matters when a location was requested.
        if (!hasPermission(PssPermission.VIDEO_SEARCH_LOCATION) && byLocation) {
            throw new WebApplicationException(Response
                                              .status(Response.Status.UNAUTHORIZED)
                                              .entity("No permission to search by location")
                                              .build());
        }
        // Any non-null deletedNextDays, including 0, counts as a request for the scheduled
        // deletion filter; only null skips this check.
        if (!hasPermission(PssPermission.VIDEO_SEARCH_SCHEDULED_DELETION_DATE) && deletedNextDays != null) {
            throw new WebApplicationException(Response
                    .status(Response.Status.UNAUTHORIZED)
                    .entity("No permission to search by scheduled deletion date")
                    .build());
        }
    }

    // Empty input means no advanced filter. The MEDIA field set is fetched again here rather than
    // passed in from the caller.
    private Expression parseAdvancedFilter(String advancedFilter) {
        if (StringUtil.isEmpty(advancedFilter)) {
            return null;
        }
        CustomFieldSet cfSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        try {
            // For convenience, warn the user if they try to filter on a custom field that they cannot see in the app.
            return ExpressionParser.parse(
                advancedFilter, cfSet, canReadFieldPredicate(), ExpressionParser.ProcessType.MEDIA_SEARCH, getLocale());
        } catch (ExpressionException e) {
            // Parse failures become a PssWebApplicationException that carries the parser's message
            // and annotated source, so the client can see where the expression went wrong.
            throw new PssWebApplicationException("errorAdvancedFilter", e.getMessage(), e.getAnnotatedSource());
        }
    }

    // Null and empty lists both give null, so the builder receives no custom field map. Otherwise
    // the values are checked against the field set for the current visit.
    private Map<CustomField, Variant.Pair> parseCustomFieldValues(CustomFieldSet cfSet,
            List<CustomFieldValueAdto> customFieldValues) {
        if ((customFieldValues == null) || customFieldValues.isEmpty()) {
            return null;
        }
        return CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), cfSet, customFieldValues);
    }

    // Body for fetchMore: the id of an existing subscription and how many more results to request,
    // with feedId inherited from the request ADTO.
    @SuppressWarnings({"PMD.FieldNamingConventions"})  // just a JSON ADTO
    public static class VideoFilesFetchMoreAdto extends CreateSubscriptionRequestAdto
    {
        public int subscriptionId;
        public int limit;
    }

    @POST
    @Path("fetchMore")
    @HideInWadl
    @Hidden
    @Produces("application/json")
    public CreateSubscriptionResponseAdto fetchMore(VideoFilesFetchMoreAdto data) {
        if (data == null) {
            throw noData();
        }
        // The subscription is searched for on this feed with the VideoFileSubscription class; a
        // null result is answered with 400.
        FeedController controller = getFeedController(data.feedId);
        VideoFileSubscription subscription = controller.findSubscription(data.subscriptionId, VideoFileSubscription.class);
        if (subscription == null) {
            throw new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST).entity("Subscription not found").build());
        }
        // Defaults the same way as elsewhere: 0 asks for 100 more results.
        int limit = sanitizeLimit(data.limit);
        subscription.fetchMore(limit);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // The filter is built directly rather than through the Builder, so no checkSearchPermissions
    // call and no search audit entry happen here.
    @POST
    @Path("subscribeAvailable")
    @HideInWadl
    @Hidden
    public CreateSubscriptionResponseAdto createAvailableSubscription(CreateAvailableVideoSubscriptionRequestAdto data) {
        if ((data == null) || (data.recordingId == null)) {
            throw badRequest("missing data");
        }
        FeedController controller = getFeedController(data.feedId);
        VideoFileFilter vff = new VideoFileFilter();
        // recordingId must parse as a UUID and recordingIndex is copied from data.index. Only
        // available, non-remote files are matched.
        vff.recordingId = UUID.fromString(data.recordingId);
        vff.recordingIndex = data.index;
        vff.availableOnly = true;
        vff.includeRemote = false;
        VideoAvailableSubscription subscription = new VideoAvailableSubscription(controller, vff);
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    @GET
    @Path("byId")
    @HideInWadl
    @Hidden
    @PssPermissionRequired({PssPermission.VIDEO_ACCESS_ALL, PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED,
        PssPermission.VIDEO_ACCESS_SUPERVISED, PssPermission.VIDEO_ACCESS_DELETED_ALL, PssPermission.VIDEO_ACCESS_DELETED_OWNED,
        PssPermission.VIDEO_ACCESS_DELETED_SHARED, PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED})
    public VideoFileAdto getVideoByURN(
            @QueryParam("urn")
            @Parameter(description = "Limit to the video with this unique resource name or recording UUID. This parameter refers to \"Video ID\" in the Web UI") String urn,
            @QueryParam("thumbnailOffset") @Parameter(
                description = "Where in the video should the thumbnail image be taken (in seconds)") Double thumbnailOffset,
            @QueryParam("thumbnailMode") @DefaultValue("SINGLE") ThumbnailMode thumbnailMode,
            @QueryParam("mgroupid") String mgroupid
    ) {
        // Unlike getList, the urn goes to getByUrn as given, with no '%' suffix. Conversion to an
        // ADTO is left to VideoFileResource.getVideo inside the same context.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            VideoFile videoFile = ctxt.db.videoFiles.getByUrn(urn);
            return VideoFileResource.getVideo(videoFile, mgroupid, thumbnailOffset, thumbnailMode, showPrerecord, ctxt, this);
        }
    }

    @GET
    @Path("byMediaUuid")
    @HideInWadl
    @Hidden
    @PssPermissionRequired({PssPermission.VIDEO_ACCESS_ALL, PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED,
        PssPermission.VIDEO_ACCESS_SUPERVISED, PssPermission.VIDEO_ACCESS_DELETED_ALL, PssPermission.VIDEO_ACCESS_DELETED_OWNED,
        PssPermission.VIDEO_ACCESS_DELETED_SHARED, PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED})
    public VideoFileAdto getVideoByMediaUuid(
            @QueryParam("id") @Parameter(description = "Find video with the (optionally given) media UUID; only auto-imported videos will have this identifier") String id,
            @QueryParam("thumbnailOffset") @Parameter(
                description = "Where in the video should the thumbnail image be taken (in seconds)") Double thumbnailOffset,
            @QueryParam("thumbnailMode") @DefaultValue("SINGLE") ThumbnailMode thumbnailMode,
            @QueryParam("mgroupid") String mgroupid
    ) {
        // The outer catch spans the whole block, so an IllegalArgumentException from parsing id,
        // or from anything in the lookup, becomes 404. A malformed id therefore looks the same as
        // an unknown one.
        try {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
            {
                VideoFile videoFile = ctxt.db.videoFiles.getByMediaUuid(UUID.fromString(id));
                return VideoFileResource.getVideo(videoFile, mgroupid, thumbnailOffset, thumbnailMode, showPrerecord, ctxt, this);
            }
        } catch (IllegalArgumentException e) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
    }

    // Zero and negative values fall back to MAX_FETCH_SIZE; no upper bound is applied.
    private int sanitizeLimit(int limit) {
        if (limit <= 0) {
            limit = MAX_FETCH_SIZE;
        }
        return limit;
    }

    // Empty input gives null, meaning no urn criterion. Otherwise '%' is appended, so 'ABC'
    // becomes 'ABC%', a prefix pattern in SQL LIKE terms.
    private String sanitizeUrn(String urn) {
        return StringUtil.isEmpty(urn) ? null : urn + "%";
    }

    // Empty input gives null. Text that is not a UUID fails the request with errorUuidInvalid
    // rather than being ignored.
    private UUID sanitizeUuid(String uuid) {
        try {
            return StringUtil.isEmpty(uuid) ? null : UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            throw new PssWebApplicationException("errorUuidInvalid");
        }
    }

    // Package-visible static helper that requests page 0 of size limit without a total count.
    // continueFromId becomes the start entity id when non-zero; 0 maps to null.
    static List<VideoFile> findVideos(PssHibernateThreadContext ctxt, VideoFileFilter filter, VideoFileSortOrder order, int limit,
            long continueFromId, DeletionPolicy deletionPolicy) {
        PagedSearchSpec spec = new PagedSearchSpec(0, limit);
        spec.setFetchTotalCount(false);
        spec.setStartEntityId(continueFromId == 0 ? null : continueFromId);
        return ctxt.db.videoFiles.find(filter, order, spec, deletionPolicy).getResults();
    }

    // Converts videos to ADTOs in input order and drops any whose allowed actions are not visible,
    // so the result can be shorter than the input. Settings are read once, before the loop, and
    // one MediaGroupBatch serves every thumbnail.
    public static List<VideoFileAdto> createVideoJson(
            List<VideoFile> videos, 
            MediaGroup mediaSource,             
            CustomFieldSet fieldSet,
            PssVisit visit, 
            boolean fullDetails,
            SignatureVerificationResult currentVerificationResult, 
            List<GeoFixEntry> locations, 
            ThumbnailMode thumbnailMode,
            Double thumbnailOffset,
            boolean showPrerecordings,
            Logic logic,
            MediaGroupBatchCookieDirectiveTarget mediaCookieTarget,
            CFLocale locale) 
    {
        // get the settings
        BurninDefaultVisibilityPolicy burninVisibilityPolicy = logic.getInitSettings().getBurninVisibilityPolicy();
        // Read once and passed into buildAllowedActions for every video.
        Instant playbackReasonRequiredThreshold = logic.getSettings().getPlaybackReasonRequiredRecordingTimeThreshold();
        Function<VideoFileMediaType, Expression> thumbnailExpressionProvider = logic.customFieldsLogic()::getThumbnailExpression;
        // get a media group batch, so we can get thumbnails quickly
        try(MediaGroupBatch mediaBatch = mediaSource.createBatch(false, mediaCookieTarget)) {
            // convert each video to an ADTO
            List<VideoFileAdto> result = new ArrayList<VideoFileAdto>(videos.size());
            // The same locations list and verification result are applied to every video in the
            // list.
            for (int i=0; i<videos.size(); ++i) {
                VideoFile vf = videos.get(i);
                // The allowed actions are built per video from canViewFile, the visit and the
                // prerecording flag, and they decide visibility, thumbnails and custom field
                // output.
                VideoFileAllowedActions actions = VideoFileResource.buildAllowedActions(vf, visit, showPrerecordings, locations, vf.canViewFile(),
                                                                                        playbackReasonRequiredThreshold);
                if (actions.isVisible()) {
                    // build a thumbnail if required and the video exists locally
                    ThumbnailAdto thumbnail = null;
                    PlayRecordingAdto.PlayAssetInfo playAssetInfo = null;
                    // Thumbnails and play asset info are built only for local videos; other videos
                    // get neither, whatever thumbnailMode or fullDetails say.
                    if (vf.isLocal()) {
                        // Null and NONE both mean no thumbnail, and canShowThumbnailNow can also
                        // rule one out.
                        if ((thumbnailMode != null) && (thumbnailMode != ThumbnailMode.NONE) && actions.canShowThumbnailNow()) {
    
                            // Media with video get an image thumbnail from the batch, at the
                            // requested offset or the default playback offset. Other media get a
                            // text thumbnail from the custom field expression for their media
                            // type.
                            if (vf.hasVideo()) {
                                VideoFileClipBuffer buffer = new VideoFileClipBuffer(vf, null, false);
                                thumbnail = mediaBatch.getThumbnail(buffer,
                                                                    thumbnailMode,
                                                                    vf.getDefaultPlaybackOffset(),
                                                                    thumbnailOffset);
                            } else {
                                Expression expr = thumbnailExpressionProvider.apply(vf.getMediaType());
                                thumbnail = buildThumbnailAdtoFromExpression(vf, expr, fieldSet, visit);
                            }
                        }
                        if (fullDetails) {
                            // Play asset info is parsed only when full details were requested.
                            playAssetInfo = MediaGroupBatchImpl.buildPlayAssetInfo(vf.getParsedAssetInfo());
                        }
                    }
                    // build an ADTO
                    ArrayList<CustomFieldAdto> adtoFields = null;
                    // Custom field ADTOs depend on the media props licence; without it adtoFields
                    // stays null.
                    if (PssOptionalFeature.hasMediaProps()) {
                        adtoFields = 
                            CustomFieldResourceUtil.createAdtos(vf, fieldSet, actions, visit.getClientBundle(), locale);
                    }
                    VideoFileAdto adto = new VideoFileAdto(vf, adtoFields, thumbnail, fullDetails,
                            currentVerificationResult, actions, burninVisibilityPolicy, fieldSet, playAssetInfo);
                    // When a location list is given, the same list is attached to every ADTO.
                    // getList passes null, so its ADTOs carry none.
                    if (locations != null) {
                        adto.locationEntries = GeoFixEntryAdto.fromEntries(locations);
                    }
                    // add the start location if we can
                    GeoFixEntry startLocation = VideoFileResource.fetchStartLocationsIfPossible(vf,logic, visit);
                    if (startLocation != null) {
                        adto.startLocation = GeoFixEntryAdto.fromEntry(startLocation);
                    }
                    // And we're done!
                    result.add(adto);
                }
            }
            // The batch is closed by try-with-resources once the result list has been produced.
            return result;
        }
    }

    /**
     * Converts the query string to a sort order
     *
     * @param orderStr query string or null
     * @return the sort order matching the query string
     */
    private VideoFileSortOrder sanitizeVideoFileSortOrder(String orderStr) {
        // With no order given, the newest recordings come first.
        if (orderStr == null) {
            return VideoFileSortOrder.STARTTIME_DESC;
        }
        VideoFileSortOrder order;
        // Matching ignores case: 'RECORD_ASC' gives STARTTIME_ASC and 'Download' gives
        // DOWNLOADTIME_DESC. Any other text is answered with 400 naming the unknown value.
        switch (orderStr.toLowerCase()) {
            case ORDER_DOWNLOAD:
                order = VideoFileSortOrder.DOWNLOADTIME_DESC;
                break;
            case ORDER_RECORD_DESC:
            case ORDER_RECORD_DESC_OLD:
                order = VideoFileSortOrder.STARTTIME_DESC;
                break;
            case ORDER_RECORD_ASC:
                order = VideoFileSortOrder.STARTTIME_ASC;
                break;
            default:
                throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity("Unknown sort order " + orderStr).build());
        }
        return order;
    }

    /**
     * Adds an audit entry describing the search criteria used.
     *
     * @param searchCriteria the search criteria, or empty if none
     */
    private void addSearchAuditEntry(String searchCriteria) {
        // An empty criteria string selects the no-filters template; otherwise the text is passed
        // to the filters template as its argument.
        if (StringUtil.isEmpty(searchCriteria)) {
            getLogic().auditLogic().logAudit(
                AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.VIDEO_SEARCH_NO_FILTERS);
        } else {
            getLogic().auditLogic().logAudit(
                AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.VIDEO_SEARCH_FILTERS, searchCriteria);
        }
    }

    /**
     * Builds a text thumbnail by evaluating the expression against the video.
     */
    public static ThumbnailAdto buildThumbnailAdtoFromExpression(
            VideoCustomFieldHolder vf, Expression expression, CustomFieldSet fieldSet, PssVisit visit) {
        // Without an expression the ADTO is typed ERROR and carries no text, and no evaluator is
        // created.
        if (expression == null) {
            return new ThumbnailAdto(ThumbnailAdto.ThumbnailExpressionType.ERROR, null);
        }
        ExpressionEvaluator evaluator = new ExpressionEvaluator(vf, visit.getClientBundle());
        // The variant result is taken as text, and the media type and availability then choose the
        // thumbnail type.
        String thumbnailText = evaluator.evaluteAsVariant(expression).getText();
        // For example, 'Name\nPlace' becomes 'Name  \nPlace', which Markdown shows as two lines
        // instead of joining them.
        String markedText = thumbnailText.replace("\n", "  \n"); // for Markdown: add two spaces to the end of each line, then a line feed
        return new ThumbnailAdto(ThumbnailAdto.ThumbnailExpressionType.fromMediaType(vf.getMediaType(), vf.isAvailable()), markedText);
    }

    // Logs and then always throws, so code after a call to it in move() only runs when its
    // condition was false. Null data is logged with empty source and destination.
    void throwErrorAndLog(VideoMoveFileSpaceRequestAdto data, String message) {
        FileMoveBackgroundTask.logError("==ERROR== Source: %s  Dest: %s  User: %s  Error: %s" , data != null? data.source : "", 
                data != null? data.destination : "", getAuditSession().getUsername(), message);
        throw badRequest(message);
    }

    // Resolves both paths to file spaces and finds the video record. A move is queued only when
    // the video is still in the source space and not already in the destination; the skip cases
    // answer 200 and a queued move answers 202.
    @POST
    @Path("move")
    @PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
    public Response move(VideoMoveFileSpaceRequestAdto data) {
        if (data == null) {
            throwErrorAndLog(null, "No data supplied");
        }
        // The assert only informs static analysis; at runtime, null data has already thrown inside
        // throwErrorAndLog.
        assert data != null; // findbugs :-(
        if (StringUtil.isEmpty(data.source) || StringUtil.isEmpty(data.destination)) {
            throwErrorAndLog(data, "Missing source of destination");
        }
        // get the file store
        FileStorageLogic.FileStorePath sourcePath = getLogic().fileStorageLogic().resolveFileSpaceAndPath(data.source);
        // Unresolvable paths fail before any database read.
        if (sourcePath == null) {
            throwErrorAndLog(data, "File Space not found for source");
        }
        FileStorageLogic.FileStorePath destPath = getLogic().fileStorageLogic().resolveFileSpaceAndPath(data.destination);
        if (destPath == null) {
            throwErrorAndLog(data, "File Space not found for destination");
        }
        try {
            // Work out what we are attempting to move and if we're done already
            FileSpaceObject videoFile = determineVideoFileFromPath(sourcePath);
            if (videoFile == null) {
                throwErrorAndLog(data, "Cannot resolve video file");
            }
            assert videoFile != null; // findbugs :-(
            // A record with no file space has no file left to move, so this is logged and answered
            // with 200 instead of an error.
            if (videoFile.getFileSpace() == null) {
                FileMoveBackgroundTask.logInfo("Source: %s  Dest: %s  User: %s  Message: Video already deleted", data.source, data.destination, getAuditSession().getUsername());
                return Response.status(Response.Status.OK).build();
            }
            assert destPath != null; // findbugs :-(
            // Checked before the source test, so a request repeated after a finished move also
            // gets 200.
            if (ObjectUtil.areEqual(videoFile.getFileSpace(), destPath.getFileSpace())) {
                FileMoveBackgroundTask.logInfo("Source: %s  Dest: %s  User: %s  Message: Video already at destination file space", data.source, data.destination, getAuditSession().getUsername());
                return Response.status(Response.Status.OK).build();
            }
            assert sourcePath != null; // findbugs :-(
            // The record sits in a different space from the named source. The request is logged
            // and answered with 200, with nothing moved from the record's actual space.
            if (!ObjectUtil.areEqual(videoFile.getFileSpace(), sourcePath.getFileSpace())) {
                FileMoveBackgroundTask.logInfo("Source: %s  Dest: %s  User: %s  Message: Video File in wrong file space", data.source, data.destination, getAuditSession().getUsername());
                return Response.status(Response.Status.OK).build();
            }
            
            // do the move, which will take some time
            getLogic().evacuationLogic().moveFileToFileSpace(videoFile, destPath.getFileSpace(), getAuditSession());

        } catch (FileMoveBackgroundTask.QueueFullException e) {
            // A full move queue is reported as a bad request, and the move is not retried.
            throwErrorAndLog(data, "File move queue is full");
        } catch(WebApplicationException e) {
            // rethrow web exceptions
            throw e;
        } catch(Throwable e) {
             // Any other failure, runtime errors included, is logged and returned as a bad request
             // carrying the exception message.
             throwErrorAndLog(data, e.getMessage());
        }
        // all good
        return Response.status(Response.Status.ACCEPTED).build();
    }

    // Response body for moveCount. The no-argument constructor lets JSON tools create an empty
    // instance.
    public static class VideoMoveCountAdto {
        public int count;

        public VideoMoveCountAdto() {}

        public VideoMoveCountAdto(int count) { this.count = count; }
    }

    @GET
    @Path("moveCount")
    @PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
    public VideoMoveCountAdto videoMoveCount() {
        // Reports how many file moves are queued at the moment of the call.
        return new VideoMoveCountAdto(getLogic().evacuationLogic().countQueuedFileMoves());
    }


    // The first path segment is the device directory name and the last is the file name; segments
    // in between are ignored. 'DEV1/sub/clip.mp4' gives device dir 'DEV1' and file 'clip.mp4',
    // while 'clip.mp4' alone has one segment and is rejected.
    FileSpaceObject determineVideoFileFromPath(FileStorageLogic.FileStorePath path) throws FileNotFoundException {
        // Get the file bits
        final String[] bits = path.path.split("/");
        if (bits.length < 2) {
            // we need a minimum of a device dir name and a filename
            throw new FileNotFoundException("Unabled to determine source dir : " + path.path);
        }
        final String filename = bits[bits.length-1];
        final String deviceDirName = bits[0]; // Might be a device id, a host id or a folder id

        // A path starting with '/' splits into an empty first segment, so '/clip.mp4' gives ['',
        // 'clip.mp4'] and is rejected here.
        if (StringUtil.isEmpty(deviceDirName)) {
            throw new FileNotFoundException("Could not determine device dir : " + path.path);
        }
        // find the source device  ... this is painful, allegedly they are unique, so just chose the first
        Device sourceDevice = null;
        // Scans every device controller, comparing each device's directory name case-insensitively
        // and stopping at the first match.
        for (DeviceController dc: getLogic().deviceLogic().getAllDevices()) {
            Device device = dc.getDevice();
            if (StringUtil.areEqualIgnoringCase(deviceDirName, FileStorageLogic.getDeviceDirName(device))) {
                sourceDevice = device;
                break;
            }
        }
        // No matching device raises FileNotFoundException, which move() turns into a bad request.
        if (sourceDevice == null) {
            throw new FileNotFoundException("Could not determine device : " + deviceDirName);
        }
        VideoFile videoFile;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            // locate it
            videoFile = ctxt.db.videoFiles.findForDeviceOrFolder(sourceDevice, deviceDirName, filename);
            // move() reads getFileSpace() after this context closes, so the space and its
            // container are initialised only when a space exists. A null space is left for move()
            // to report as already deleted.
            if (videoFile != null && videoFile.getFileSpace() != null) {
                // need to pull this out of the DB before the session closes
                Hibernate.initialize(videoFile.getFileSpace());
                Hibernate.initialize(videoFile.getFileSpace().getFileContainer());
            }
        }
        // May be null when no record matches; move() then reports 'Cannot resolve video file'.
        return videoFile;
    }
}
