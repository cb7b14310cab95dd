/*
 * Serves the saved media searches: it lists them grouped by category, fetches one, and creates,
 * edits, deletes and reorders them. Each handler opens a logic context (read-only for reads),
 * works on entities from ctxt.db.videoFileSavedSearches and commits. Audit entries are written
 * only after that context has closed. A single positionInList runs across all categories, so
 * create, delete, moveTo and reorderCategories renumber the searches from the changed point. Edit
 * auditing compares DTO snapshots taken before and after the change, and filters are turned into
 * text through a VideoFileFilter builder.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSavedSearch;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldValueAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileFieldPermGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileSavedSearchAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileSavedSearchCategoryAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class VideoFilesSavedSearchResource extends PssSubResource {

    public VideoFilesSavedSearchResource(PssResourceContext ctxt) {
        super(ctxt);
    }

    @GET
    @Path("/permissionGroups")
    @PssPermissionRequired({
        PssPermission.VIDEO_CREATE_SAVED_SEARCH,
        PssPermission.VIDEO_EDIT_SAVED_SEARCH
    })
    public List<VideoFileFieldPermGroupAdto> getPermissionGroups() {
        return CollectionUtil.list(CustomField.FieldPermGroup.values())
            .stream()
            .map(VideoFileFieldPermGroupAdto::new)
            .collect(Collectors.toList());
    }

    /**
     * Returns the searches grouped into categories. A null or false editAll, or a caller without
     * edit permission, limits the result to PUBLIC searches and to those whose group view
     * permission the caller holds. Only editAll=true together with VIDEO_EDIT_SAVED_SEARCH returns
     * every search.
     */
    @GET
    @Path("/categorised")
    @PssPermissionRequired(PssPermission.VIDEO_USE_SAVED_SEARCH)
    public List<VideoFileSavedSearchCategoryAdto> getCategorisedSavedSearches(
            @QueryParam("editAll") Boolean editAll) {
        List<VideoFileSavedSearch> savedSearches;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            savedSearches = ctxt.db.videoFileSavedSearches.getAll();
            // Example: editAll=true from a caller without VIDEO_EDIT_SAVED_SEARCH still gets the
            // filtered list.
            if (editAll == null || !editAll || !hasPermission(PssPermission.VIDEO_EDIT_SAVED_SEARCH)) {
                savedSearches = savedSearches.stream()
                    .filter(s -> s.getPermissionGroup() == CustomField.FieldPermGroup.PUBLIC
                        || hasPermission(s.getPermissionGroup().viewPermission))
                    .collect(Collectors.toList());
            }
        }

        // LinkedListMultimap keeps keys in first-insertion order and values in insertion order.
        // Categories therefore appear in the order their first search comes from getAll, and each
        // category keeps its searches in that order. A null category forms its own group with a
        // null name.
        Multimap<String, VideoFileSavedSearch> multimap = LinkedListMultimap.create();
        for (VideoFileSavedSearch search : savedSearches) {
            multimap.put(search.getCategory(), search);
        }

        List<VideoFileSavedSearchCategoryAdto> categories = new ArrayList<>();
        for (Map.Entry<String, Collection<VideoFileSavedSearch>> entry : multimap.asMap().entrySet()) {
            VideoFileSavedSearchCategoryAdto categoryAdto = new VideoFileSavedSearchCategoryAdto();
            categoryAdto.name = entry.getKey();
            categoryAdto.searches = createSavedSearchAdtos(entry.getValue());
            categories.add(categoryAdto);
        }
        return categories;
    }

    /**
     * Assigns consecutive positions from 0 across the categories in the order given, keeping each
     * category's searches in the order getAllFromCategory returns them. Only category.name is
     * read, and the searches listed inside each DTO are ignored. Example: B with 2 searches
     * followed by A with 1 gives B's searches 0 and 1 and A's search 2. Searches in categories
     * left out of newOrder keep their old positions.
     */
    @PUT
    @Path("/categorised")
    @PssPermissionRequired(PssPermission.VIDEO_EDIT_SAVED_SEARCH)
    public void reorderCategories(List<VideoFileSavedSearchCategoryAdto> newOrder) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            int globalPos = 0;
            for (VideoFileSavedSearchCategoryAdto category : newOrder) {
                List<VideoFileSavedSearch> savedSearches =
                    ctxt.db.videoFileSavedSearches.getAllFromCategory(category.name);
                for (VideoFileSavedSearch search : savedSearches) {
                    search.setPositionInList(globalPos++);
                }
            }
            ctxt.commit();
        }
    }

    /**
     * Answers 404 when the id is unknown. It also answers 404 when the caller lacks edit
     * permission and the search is neither PUBLIC nor in a group whose view permission the caller
     * holds.
     */
    @GET
    @Path("/{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.VIDEO_USE_SAVED_SEARCH)
    public VideoFileSavedSearchAdto getSavedSearch(@PathParam("searchId") long searchId) {
        VideoFileSavedSearch savedSearch;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            savedSearch = ctxt.db.videoFileSavedSearches.get(searchId);
            if (savedSearch == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            if (!hasPermission(PssPermission.VIDEO_EDIT_SAVED_SEARCH)
                && savedSearch.getPermissionGroup() != CustomField.FieldPermGroup.PUBLIC
                && !hasPermission(savedSearch.getPermissionGroup().viewPermission)) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
        }
        return createSavedSearchAdto(savedSearch);
    }

    /**
     * Creates a search at the end of its category and shifts later searches down by one. The name
     * must be unique ignoring case, so 'Night shift' is refused when 'NIGHT SHIFT' exists. Any
     * position sent by the client is overwritten.
     */
    @POST
    @PssPermissionRequired(PssPermission.VIDEO_CREATE_SAVED_SEARCH)
    public VideoFileSavedSearchAdto createSavedSearch(VideoFileSavedSearchAdto savedSearchDto) {
        if (savedSearchDto == null) {
            throw noData();
        }

        VideoFileSavedSearch savedSearch;
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            savedSearch = new VideoFileSavedSearch();
            // Copies name, category, group, position and filter; an unknown group id aborts with
            // 400 before anything is saved.
            updateFromAdto(savedSearch, savedSearchDto);
            int insertAt = 0;
            List<VideoFileSavedSearch> savedSearches = ctxt.db.videoFileSavedSearches.getAll();
            // With no searches yet, the new one takes position 0 and no name check is needed.
            if (savedSearches.isEmpty()) {
                savedSearch.setPositionInList(insertAt);
            } else {
                VideoFileSavedSearch searchByName = savedSearches.stream()
                                                                 .filter(search -> savedSearchDto.name
                                                                     .equalsIgnoreCase(search.getName()))
                                                                 .findFirst()
                                                                 .orElse(null);
                if (searchByName != null) {
                    throw badRequest("Error. A saved search with the same name already exists: " + savedSearchDto.name);
                }

                // endOfCategory is used as the position of the category's last search. For a
                // negative value, a search without a category goes first and one with a new named
                // category is appended. Example: positions 0-4 with category B ending at 3 give
                // insertAt 4.
                insertAt = ctxt.db.videoFileSavedSearches.endOfCategory(savedSearch.getCategory());
                if (insertAt >= 0) {
                    insertAt++;
                } else if (StringUtil.isEmpty(savedSearch.getCategory())) {
                    insertAt = 0;
                } else {
                    insertAt = savedSearches.size();
                }
            }

            // List.add(int, E) throws for an index above size, so a larger insertAt is appended
            // instead.
            if (insertAt > savedSearches.size()) {
                savedSearches.add(savedSearch);
            } else {
                savedSearches.add(insertAt, savedSearch);
            }

            // Positions are set to indices in the getAll list. In the example above, the search at
            // 4 moves to 5 and the new one takes 4. The updated positions are stored by the commit
            // below.
            ctxt.db.videoFileSavedSearches.save(savedSearch);
            for (int i = insertAt; i < savedSearches.size(); i++) {
                savedSearches.get(i).setPositionInList(i);
            }

            ctxt.commit();
        }
        // The audit comes after the context closes, so a rejected request or a failed commit logs
        // nothing.
        createAddAudit(savedSearch);
        return createSavedSearchAdto(savedSearch);
    }

    /**
     * Updates name, group and filter in place and moves the search only when its category or
     * position differs. Unlike create, a permissionGroup must be sent here, and names are not
     * checked for uniqueness.
     */
    @PUT
    @Path("/{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.VIDEO_EDIT_SAVED_SEARCH)
    public VideoFileSavedSearchAdto editSavedSearch(@PathParam("searchId") long searchId,
            VideoFileSavedSearchAdto savedSearchDto) {
        VideoFileSavedSearch savedSearch;
        VideoFileSavedSearchAdto before;
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            savedSearch = ctxt.db.videoFileSavedSearches.get(searchId);
            if (savedSearch == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            // audit string must be generated before making any changes
            before = createSavedSearchAdto(savedSearch);

            // fromOrdinal gives null for an id with no matching group, which is reported as 400.
            CustomField.FieldPermGroup group =
                CustomField.FieldPermGroup.fromOrdinal(savedSearchDto.permissionGroup.id);
            if (group == null) {
                throw badRequest("Permission group does not exist");
            }
            savedSearch.setName(savedSearchDto.name);
            savedSearch.setPermissionGroup(group);
            savedSearch.setFilter(savedSearchDto.filter);
            if (!StringUtil.areEqual(savedSearch.getCategory(), savedSearchDto.category)
                || savedSearch.getPositionInList() != savedSearchDto.positionInList) {
                // moveTo opens a second context from getLogic() and commits in it while this one
                // is still open, before the outer commit below.
                moveTo(savedSearch, savedSearchDto.category, savedSearchDto.positionInList);
            }

            ctxt.commit();
        }

        // The after snapshot is built once the context has closed, and createEditAudit logs only
        // if the two snapshots differ.
        VideoFileSavedSearchAdto after = createSavedSearchAdto(savedSearch);
        createEditAudit(before, after);

        return after;
    }

    /**
     * Removes the search and closes the gap it leaves in the global order. Example: deleting the
     * search at position 2 of 0-4 renumbers the former 3 and 4 to 2 and 3.
     */
    @DELETE
    @Path("{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.VIDEO_DELETE_SAVED_SEARCH)
    public void deleteSavedSearch(@PathParam("searchId") long searchId) {
        VideoFileSavedSearch savedSearch;
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            savedSearch = ctxt.db.videoFileSavedSearches.get(searchId);
            if (savedSearch == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            List<VideoFileSavedSearch> savedSearches = ctxt.db.videoFileSavedSearches.getAll();
            // indexOf finds the loaded entity in the getAll list through equals, and renumbering
            // starts at that list index rather than at positionInList.
            int idx = savedSearches.indexOf(savedSearch);
            savedSearches.remove(idx);

            ctxt.db.videoFileSavedSearches.delete(savedSearch);
            for (int i = idx; i < savedSearches.size(); i++) {
                savedSearches.get(i).setPositionInList(i);
            }

            ctxt.commit();
        }
        createDeleteAudit(savedSearch);
    }

    /**
     * Maps every exposed field, including id and position. The get, create and edit responses and
     * both edit audit snapshots come from this method.
     */
    public VideoFileSavedSearchAdto createSavedSearchAdto(VideoFileSavedSearch savedSearch) {
        VideoFileSavedSearchAdto adto = new VideoFileSavedSearchAdto();
        adto.id = savedSearch.getId();
        adto.name = savedSearch.getName();
        adto.category = savedSearch.getCategory();
        adto.permissionGroup = new VideoFileFieldPermGroupAdto(savedSearch.getPermissionGroup());
        adto.positionInList = savedSearch.getPositionInList();
        adto.filter = savedSearch.getFilter();
        return adto;
    }

    /**
     * Keeps the iteration order of the given collection, so the category order from
     * getCategorisedSavedSearches is preserved.
     */
    public List<VideoFileSavedSearchAdto> createSavedSearchAdtos(Collection<VideoFileSavedSearch> savedSearches) {
        List<VideoFileSavedSearchAdto> adtos = new ArrayList<>();
        for (VideoFileSavedSearch search : savedSearches) {
            adtos.add(createSavedSearchAdto(search));
        }
        return adtos;
    }

    /**
     * Copies client values onto an entity. A null permissionGroup leaves the entity's group
     * unchanged, and an id that fromOrdinal cannot map aborts with 400.
     */
    private void updateFromAdto(VideoFileSavedSearch search, VideoFileSavedSearchAdto adto) {
        search.setName(adto.name);
        search.setCategory(adto.category);
        if (adto.permissionGroup != null) {
            CustomField.FieldPermGroup group = CustomField.FieldPermGroup.fromOrdinal(adto.permissionGroup.id);
            if (group == null) {
                throw badRequest("Permission group does not exist");
            }
            search.setPermissionGroup(group);
        }
        search.setPositionInList(adto.positionInList);
        search.setFilter(adto.filter);
    }

    /**
     * Moves a search to newPos in newCategory, then renumbers every search from 0 in list order.
     * It runs in its own context and commits there.
     */
    private void moveTo(VideoFileSavedSearch savedSearch, String newCategory, int newPos) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            List<VideoFileSavedSearch> savedSearches = ctxt.db.videoFileSavedSearches.getAll();
            String oldCategory = savedSearch.getCategory();
            int curPos = savedSearch.getPositionInList();
            int startOfCategoryPos = ctxt.db.videoFileSavedSearches.startOfCategory(newCategory);
            int endOfCategoryPos = ctxt.db.videoFileSavedSearches.endOfCategory(newCategory);
            boolean changeCategory = !StringUtil.areEqual(oldCategory, newCategory);
            // This shortcut covers two cases. In one, the search sits just before the first search
            // of the target category and moves down one. In the other, it sits just after that
            // category's last search and moves up one. In both, only the category changes and no
            // positions move. Example: X at 2 in A, with B starting at 3; moving X to B at 3
            // leaves X at 2 as B's first search.
            if (changeCategory
                && (((curPos + 1) == newPos && newPos == startOfCategoryPos)
                    || ((curPos - 1) == newPos && newPos == endOfCategoryPos))) {
                savedSearch.setCategory(newCategory);
                ctxt.commit();
                return;
            }
            // The list index is taken before the category changes, and newPos is compared with it
            // below.
            int idx = savedSearches.indexOf(savedSearch);
            savedSearch.setCategory(newCategory);
            if (newPos > savedSearches.size()) {
                savedSearches.add(savedSearch);
            } else if (newPos > idx) {
                // Moving down: removing first shifts the later searches up by one. With a category
                // change the search goes to newPos-1; otherwise it goes to newPos capped at the
                // new size. Example with [a,b,c,d] and a moved to 2: the same category gives
                // [b,c,a,d], a new category gives [b,a,c,d].
                if (changeCategory) {
                    savedSearches.remove(idx);
                    savedSearches.add(newPos - 1, savedSearch);
                } else {
                    savedSearches.remove(idx);
                    savedSearches.add(Math.min(newPos, savedSearches.size()), savedSearch);
                }
            } else {
                // Moving up or staying put: inserting first shifts the old entry to idx+1, which
                // is then removed. Example: [a,b,c,d] with d moved to 1 gives [a,d,b,c,d] and then
                // [a,d,b,c].
                savedSearches.add(newPos, savedSearch);
                savedSearches.remove(idx + 1);
            }
            // All searches are renumbered, not only those after the change, so stored positions
            // end up equal to list indices.
            for (int i = 0; i < savedSearches.size(); i++) {
                savedSearches.get(i).setPositionInList(i);
            }
            ctxt.commit();
        }
    }

    /**
     * Example message: Saved media search 'Night' in 'Ops' with filters: [...]. The category part
     * is left out when the category is empty, and the filter part when its audit string is empty.
     */
    private void createAddAudit(VideoFileSavedSearch search) {
        StringBuilder message = new StringBuilder();
        message.append("Saved media search '" + search.getName() + "'");
        if (!StringUtil.isEmpty(search.getCategory())) {
            message.append(" in '" + search.getCategory() + "'");
        }
        String filterAudit = getFilterAuditString(search.getFilter());
        if (!StringUtil.isEmpty(filterAudit)) {
            message.append(" with filters: [" + filterAudit + "]");
        }
        AuditEntry event = AuditLog.event(getAuditSession(),
            AuditEntry.EventType.MEDIA_SAVED_SEARCH_ADD,
            message.toString());
        getLogic().log(event);
    }

    /**
     * Only the name is logged; category and filter are not.
     */
    private void createDeleteAudit(VideoFileSavedSearch search) {
        String message = "Deleted media search '" + search.getName() + "'";
        AuditEntry event = AuditLog.event(getAuditSession(),
            AuditEntry.EventType.MEDIA_SAVED_SEARCH_DELETE,
            message);
        getLogic().log(event);
    }

    /**
     * Only name, category, group and filter changes are audited, so a pure move writes no entry.
     * Example: renaming Old to New logs Modified media search 'Old' [ 'name' changed FROM [Old] TO
     * [New] ].
     */
    private void createEditAudit(VideoFileSavedSearchAdto before, VideoFileSavedSearchAdto after) {
        List<AuditChange> changes = findEditDifferences(before, after);
        if (!changes.isEmpty()) {
            String changeList = changes.stream()
                .map(this::formAuditString)
                .collect(Collectors.joining(", "));
            getLogic().log(AuditLog.event(getAuditSession(),
                AuditEntry.EventType.MEDIA_SAVED_SEARCH_EDIT,
                "Modified media search '" + before.name + "' [ " + changeList + " ]"));
        }
    }

    /**
     * A null from marks a field with no earlier value. Example: a category going from null to Ops
     * gives 'category' set TO [Ops].
     */
    private String formAuditString(AuditChange c) {
        return String.format("'%s' %s TO [%s]",
            c.what,
            c.from != null ? ("changed FROM [" + c.from + "]") : "set",
            c.to);
    }

    /**
     * Compares four fields in a fixed order: name, category, permission group and filter. Groups
     * are recorded by name and filters by their audit strings.
     */
    private List<AuditChange> findEditDifferences(VideoFileSavedSearchAdto before, VideoFileSavedSearchAdto after) {
        List<AuditChange> changes = new ArrayList<>();
        if (!StringUtil.areEqual(before.name, after.name)) {
            changes.add(new AuditChange("name", before.name, after.name));
        }
        if (!StringUtil.areEqual(before.category, after.category)) {
            changes.add(new AuditChange("category", before.category, after.category));
        }
        if (!ObjectUtil.areEqual(before.permissionGroup, after.permissionGroup)) {
            String beforePermissionGroup = before.permissionGroup.name;
            String afterPermissionGroup = after.permissionGroup.name;
            changes.add(new AuditChange("permissionGroup",
                beforePermissionGroup,
                afterPermissionGroup));
        }
        if (!ObjectUtil.areEqual(before.filter, after.filter)) {
            String beforeFilter = getFilterAuditString(before.filter);
            String afterFilter = getFilterAuditString(after.filter);
            changes.add(new AuditChange("filter", beforeFilter, afterFilter));
        }
        return changes;
    }

    /**
     * Builds a VideoFileFilter from the saved filter only to render it with createAuditString.
     * includeRestricted comes from the caller's VIDEO_LIST_RESTRICTED permission, not from the
     * filter. A malformed recordingUuid makes UUID.fromString throw IllegalArgumentException, and
     * a malformed advanced filter raises PssWebApplicationException.
     */
    @SuppressWarnings("deprecation")
    private String getFilterAuditString(VideoFilesResource.VideoFilesSubscriptionAdto filter) {
        CustomFieldSet cfSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        VideoFileFilter.Builder builder = new VideoFileFilter.Builder(getVisit(),
            getLogic().getServerBundle())
                .setOwners(sanitizeUsersAndGroupsFromNamesAndWildcards(filter.ownerNames))
                .setOperators(sanitizeUsersAndGroupsFromNamesAndWildcards(filter.operatorNames))
                .setDevices(sanitizeDevicesFromWildcards(filter.deviceNames))
                .setCustomFields(cfSet, parseCustomFieldValues(cfSet, filter.customValues))
                .setStart(filter.start)
                .setEnd(filter.end)
                .setText(filter.text, cfSet)
                .setIncludeLive(filter.includeLive)
                .setIncludeDeleted(filter.includeDeleted)
                .setOwned(filter.owned)
                .setShared(filter.shared)
                .setSupervised(filter.supervised)
                .setIncludeRestricted(hasPermission(PssPermission.VIDEO_LIST_RESTRICTED))
                .setIncludeRedacted(filter.includeRedacted)
                .setIncludeRoutineRecording(filter.includeRoutineRecording)
                .setIncludeUnbookmarked(filter.includeUnbookmarked)
                .setLocation(GeoLocationAdto.toLocation(filter.location), filter.radius)
                .setIncludeNoLocation(filter.includeNoLocation)
                .setOnlySharedVideos(filter.onlySharedVideos)
                .setDownloadLocation(filter.downloadLocation)
                .setAdvancedFilter(parseAdvancedFilter(filter.advancedFilter), filter.advancedFilter)
                .setRecordingUuid(filter.recordingUuid != null ? UUID.fromString(filter.recordingUuid) : null)
                .setDeletedNextDays(filter.deletedNextDays)
                .setImportSignature(filter.importSignature)
                .setNewlyShared(filter.newlyShared)
                .setNewlyOwned(filter.newlyOwned)
                .setNewlyDownloaded(filter.newlyDownloaded)
                .setUrn(filter.urn)
                .setMaxDuration(filter.maxDuration)
                .setMinDuration(filter.minDuration)
                .setIncidentStatus(filter.incidentStatus);

        return builder.createAuditString();
    }

    /**
     * One audited field change, formatted by formAuditString; a null from means the field was
     * unset before.
     */
    private static class AuditChange {
        String what;
        String from;
        String to;

        public AuditChange(String what, String from, String to) {
            this.what = what;
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Null or empty input yields null rather than an empty map. Other values go through
     * CustomFieldResourceUtil.sanitizeCustomFieldValues with the current visit.
     */
    private Map<CustomField, Variant.Pair> parseCustomFieldValues(CustomFieldSet cfSet, List<CustomFieldValueAdto> customFieldValues) {
        if (customFieldValues == null || customFieldValues.isEmpty()) {
            return null;
        }
        return CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), cfSet, customFieldValues);
    }

    /**
     * Empty text gives null, meaning no advanced filter. Other text is parsed against the media
     * custom fields in MEDIA_SEARCH mode, using the caller's field-read predicate and locale.
     * Parse errors become a PssWebApplicationException keyed errorAdvancedFilter, carrying the
     * message and the annotated source.
     */
    private Expression parseAdvancedFilter(String advancedFilter) {
        if (StringUtil.isEmpty(advancedFilter)) {
            return null;
        }
        CustomFieldSet cfSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        try {
            return ExpressionParser.parse(advancedFilter, cfSet, canReadFieldPredicate(),
                ExpressionParser.ProcessType.MEDIA_SEARCH, getLocale());
        } catch (ExpressionException e) {
            throw new PssWebApplicationException("errorAdvancedFilter", e.getMessage(), e.getAnnotatedSource());
        }
    }
}
