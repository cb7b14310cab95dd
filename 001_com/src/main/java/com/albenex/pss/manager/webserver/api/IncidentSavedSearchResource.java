/*
 * Serves REST endpoints that list, create, edit, reorder and delete saved incident searches, and
 * maps them to and from their API objects. Every search sits in one list returned by getAll, and
 * its positionInList is meant to match its index there. Create, delete, reorder and any edit that
 * moves a search therefore renumber entries before committing. Audit entries are written only
 * after the commit, and edits compare API copies taken before and after the change. Listing groups
 * searches by category and, unless the caller asks to edit all, drops those whose permission group
 * the caller may not view.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSavedSearch;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.IncidentFieldPermGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentFilterAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentSavedSearchAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentSavedSearchCategoryAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.common.collect.LinkedListMultimap;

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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IncidentSavedSearchResource extends PssSubResource {

    public IncidentSavedSearchResource(PssResourceContext ctxt) {
        super(ctxt);
    }

    /**
     * Returns one entry per FieldPermGroup constant, in enum order, so a client can offer the
     * groups whose ids createSavedSearch and editSavedSearch resolve with fromOrdinal.
     */
    @GET
    @Path("/permissionGroups")
    @PssPermissionRequired({PssPermission.INCIDENT_CREATE_SAVED_SEARCH, PssPermission.INCIDENT_EDIT_SAVED_SEARCH})
    public List<IncidentFieldPermGroupAdto> getPermissionGroups() {
        return CollectionUtil.list(CustomField.FieldPermGroup.values()).stream()
                .map(IncidentFieldPermGroupAdto::new)
                .collect(Collectors.toList());
    }

    /**
     * Groups the visible searches into categories for display, keeping the order the searches come
     * back in within and across categories.
     */
    @GET
    @Path("/categorised")
    @PssPermissionRequired(PssPermission.INCIDENT_USE_SAVED_SEARCH)
    public List<IncidentSavedSearchCategoryAdto> getCategorisedSavedSearches(@QueryParam("editAll") Boolean editAll) {
        List<IncidentSavedSearch> savedSearches;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            savedSearches = ctxt.db.incidentSavedSearches.getAll();
            // The full list is kept only when editAll is true and the caller holds
            // INCIDENT_EDIT_SAVED_SEARCH; a null or false editAll, or a missing permission, keeps
            // PUBLIC searches plus those whose group's viewPermission the caller has.
            if (editAll == null || !editAll || !hasPermission(PssPermission.INCIDENT_EDIT_SAVED_SEARCH)) {
                savedSearches = savedSearches.stream()
                        .filter(s -> s.getPermissionGroup() == CustomField.FieldPermGroup.PUBLIC ||
                                hasPermission(s.getPermissionGroup().viewPermission))
                        .collect(Collectors.toList());
            }
        }
        // LinkedListMultimap orders keys by first insertion, so a category appears where its first
        // search appears, and each category keeps its searches in list order; a null category
        // becomes a key of its own.
        var multimap = LinkedListMultimap.<String, IncidentSavedSearch>create();
        for (IncidentSavedSearch search : savedSearches) {
            multimap.put(search.getCategory(), search);
        }
        List<IncidentSavedSearchCategoryAdto> categories = new ArrayList<>();
        for (Map.Entry<String, Collection<IncidentSavedSearch>> entry : multimap.asMap().entrySet()) {
            IncidentSavedSearchCategoryAdto categoryAdto = new IncidentSavedSearchCategoryAdto();
            categoryAdto.name = entry.getKey();
            categoryAdto.searches = createSavedSearchAdtos(entry.getValue());
            categories.add(categoryAdto);
        }
        return categories;
    }

    /**
     * Gives positions 0, 1, 2 and so on category by category in the order sent. For example,
     * categories [B, A] with two searches each give B's searches 0 and 1 and A's 2 and 3. Within a
     * category the order follows getAllFromCategory, and searches in categories missing from
     * newOrder keep their old positions.
     */
    @PUT
    @Path("/categorised")
    @PssPermissionRequired(PssPermission.INCIDENT_EDIT_SAVED_SEARCH)
    public void reorderCategories(List<IncidentSavedSearchCategoryAdto> newOrder) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            int globalPos = 0;
            for (IncidentSavedSearchCategoryAdto category : newOrder) {
                List<IncidentSavedSearch> savedSearches = ctxt.db.incidentSavedSearches.getAllFromCategory(category.name);
                for (IncidentSavedSearch search : savedSearches) {
                    search.setPositionInList(globalPos++);
                }
            }
            ctxt.commit();
        }
    }

    @GET
    @Path("/{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.INCIDENT_USE_SAVED_SEARCH)
    public IncidentSavedSearchAdto getSavedSearch(@PathParam("searchId") long searchId) {
        IncidentSavedSearch savedSearch;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            savedSearch = ctxt.db.incidentSavedSearches.get(searchId);
            // The 404 is raised inside the read-only context, before any mapping happens.
            if (savedSearch == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
        }
        return createSavedSearchAdto(savedSearch);
    }

    @POST
    @PssPermissionRequired(PssPermission.INCIDENT_CREATE_SAVED_SEARCH)
    public IncidentSavedSearchAdto createSavedSearch(IncidentSavedSearchAdto savedSearchDto) {
        // A request without a body is rejected before any context is opened.
        if (savedSearchDto == null) {
            throw noData();
        }
        IncidentSavedSearch savedSearch;
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            savedSearch = new IncidentSavedSearch();
            // Copies the client's fields, including positionInList, which the placement below
            // replaces.
            updateFromAdto(savedSearch, savedSearchDto);
            int insertAt = 0;
            List<IncidentSavedSearch> savedSearches = ctxt.db.incidentSavedSearches.getAll();
            if (savedSearches.isEmpty()) {
                savedSearch.setPositionInList(insertAt);
            } else {
                // A non-negative result is taken as the position of the category's last search, so
                // the new search goes right after it. For example, with searches 0 to 4 and the
                // category ending at 2, insertAt is 3 and the old searches 3 and 4 become 4 and 5.
                // A negative result means no search has this category yet.
                insertAt = ctxt.db.incidentSavedSearches.endOfCategory(savedSearch.getCategory());
                if (insertAt >= 0) { // insert at the end of the category
                    insertAt += 1;
                } else { // new category
                    // A new search with an empty category goes first, and one in any other new
                    // category goes last.
                    if (StringUtil.isEmpty(savedSearch.getCategory())) { // insert at the beginning
                        insertAt = 0;
                    } else { // insert at the end
                        insertAt = savedSearches.size();
                    }
                }
            }
            // An insertAt past the list end appends instead, since List.add(int, E) would throw
            // there.
            if (insertAt > savedSearches.size()) {
                savedSearches.add(savedSearch);
            } else {
                savedSearches.add(insertAt, savedSearch);
            }
            ctxt.db.incidentSavedSearches.save(savedSearch);
            // Only entries from insertAt onward shift, so earlier positions stay as they are.
            for (int i = insertAt; i < savedSearches.size(); i++) {
                savedSearches.get(i).setPositionInList(i);
            }
            ctxt.commit();
        }
        // Runs after the commit, so a request that fails earlier leaves no audit entry.
        createAddAudit(savedSearch);

        return createSavedSearchAdto(savedSearch);
    }

    @PUT
    @Path("/{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.INCIDENT_EDIT_SAVED_SEARCH)
    public IncidentSavedSearchAdto editSavedSearch(@PathParam("searchId") long searchId, IncidentSavedSearchAdto savedSearchDto) {
        IncidentSavedSearch savedSearch;
        IncidentSavedSearchAdto before;
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            savedSearch = ctxt.db.incidentSavedSearches.get(searchId);
            if (savedSearch == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            // Snapshot taken before any setter runs; createEditAudit compares it with the state
            // after the commit.
            before = createSavedSearchAdto(savedSearch);
            // The permission group is required on edit, and an id that fromOrdinal cannot resolve
            // gives a 400 before anything changes.
            CustomField.FieldPermGroup group = CustomField.FieldPermGroup.fromOrdinal(savedSearchDto.permissionGroup.id);
            if (group == null) {
                throw badRequest("Permission group does not exist");
            }
            savedSearch.setName(savedSearchDto.name);
            savedSearch.setPermissionGroup(group);
            savedSearch.setFilter(savedSearchDto.filter);
            // Category and position are applied only through moveTo, and only when one of them
            // differs. An edit that changes only name, group or filter leaves all positions
            // untouched.
            if (!StringUtil.areEqual(savedSearch.getCategory(), savedSearchDto.category) ||
                    savedSearch.getPositionInList().intValue() != savedSearchDto.positionInList) {
                // moveTo opens and commits its own context while this one is still open.
                moveTo(savedSearch, savedSearchDto.category, savedSearchDto.positionInList);
            }
            ctxt.commit();
        }
        IncidentSavedSearchAdto after = createSavedSearchAdto(savedSearch);
        createEditAudit(before, after);
        return after;
    }

    @DELETE
    @Path("{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.INCIDENT_DELETE_SAVED_SEARCH)
    public void deleteSavedSearch(@PathParam("searchId") long searchId) {
        IncidentSavedSearch savedSearch;
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            savedSearch = ctxt.db.incidentSavedSearches.get(searchId);
            if (savedSearch == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            List<IncidentSavedSearch> savedSearches = ctxt.db.incidentSavedSearches.getAll();
            // Finds the search's current index in the full list; removing it lets later entries
            // shift down by one.
            int idx = savedSearches.indexOf(savedSearch);
            savedSearches.remove(idx);
            ctxt.db.incidentSavedSearches.delete(savedSearch);
            // Renumbers from the removed index onward. For example, deleting position 2 of 5 turns
            // the old 3 and 4 into 2 and 3.
            for (int i = idx; i < savedSearches.size(); i++) {
                savedSearches.get(i).setPositionInList(i);
            }
            ctxt.commit();
        }
        // Uses the entity loaded before the delete, so its name is still available for the
        // message.
        createDeleteAudit(savedSearch);
    }

    /**
     * Builds the response object, and also the before and after snapshots that findEditDifferences
     * compares field by field.
     */
    public IncidentSavedSearchAdto createSavedSearchAdto(IncidentSavedSearch savedSearch) {
        IncidentSavedSearchAdto adto = new IncidentSavedSearchAdto();
        adto.id = savedSearch.getId();
        adto.name = savedSearch.getName();
        adto.category = savedSearch.getCategory();
        adto.permissionGroup = new IncidentFieldPermGroupAdto(savedSearch.getPermissionGroup());
        adto.positionInList = savedSearch.getPositionInList();
        adto.filter = savedSearch.getFilter();
        return adto;
    }

    /**
     * Keeps the input order, which for getCategorisedSavedSearches is the list order within a
     * category.
     */
    public List<IncidentSavedSearchAdto> createSavedSearchAdtos(Collection<IncidentSavedSearch> savedSearches) {
        List<IncidentSavedSearchAdto> adtos = new ArrayList<>();
        for (IncidentSavedSearch search : savedSearches) {
            adtos.add(createSavedSearchAdto(search));
        }
        return adtos;
    }

    /**
     * Used only when creating; a permission group id that is unknown is rejected, with the same
     * check that editSavedSearch makes.
     */
    private void updateFromAdto(IncidentSavedSearch search, IncidentSavedSearchAdto adto) {
        search.setName(adto.name);
        search.setCategory(adto.category);
        // With no permissionGroup in the request, the entity keeps whatever group a new
        // IncidentSavedSearch starts with.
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
     * Moves a search to list index newPos and into newCategory, then renumbers the whole list from
     * 0. The start and end of the new category are read before the search's own category changes.
     */
    private void moveTo(IncidentSavedSearch savedSearch, String newCategory, int newPos) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            List<IncidentSavedSearch> savedSearches = ctxt.db.incidentSavedSearches.getAll();
            String oldCategory = savedSearch.getCategory();
            int curPos = savedSearch.getPositionInList();
            int startOfCategoryPos = ctxt.db.incidentSavedSearches.startOfCategory(newCategory);
            int endOfCategoryPos = ctxt.db.incidentSavedSearches.endOfCategory(newCategory);

            // A change of category alone with newPos right next to the new category's edge only
            // changes the category. For example, a search at 4 whose new category starts at 5,
            // moved to 5, keeps position 4, since it already sits beside that category.
            boolean changeCategory = !StringUtil.areEqual(oldCategory, newCategory);
            // a move just across the boundary of the new category only changes the category
            if (changeCategory &&
                    ((curPos + 1 == newPos && newPos == startOfCategoryPos) || // move to the beginning of the category
                            (curPos - 1 == newPos && newPos == endOfCategoryPos)) // move to the end of the category
                    ) {
                savedSearch.setCategory(newCategory);
                ctxt.commit();
                return;
            }
            int idx = savedSearches.indexOf(savedSearch);
            savedSearch.setCategory(newCategory);
            if (newPos > savedSearches.size()) {
                savedSearches.add(savedSearch);
            } else if (newPos > idx) {
                if (changeCategory) {
                    savedSearches.remove(idx);
                    savedSearches.add(newPos - 1, savedSearch);
                } else {
                    savedSearches.remove(idx);
                    savedSearches.add(Math.min(newPos, savedSearches.size()), savedSearch);
                }
            } else {
                // Moving up: inserting at newPos first pushes the original entry to idx + 1, which
                // is then removed. For example, idx 3 with newPos 1 inserts at 1 and removes index
                // 4.
                savedSearches.add(newPos, savedSearch);
                savedSearches.remove(idx + 1);
            }
            // Renumbers every entry, because a move can shift positions on both sides of the
            // target.
            for (int i = 0; i < savedSearches.size(); i++) {
                savedSearches.get(i).setPositionInList(i);
            }
            ctxt.commit();
        }
    }

    /**
     * Builds for example "Saved incident search 'X' in 'Y' with filters: [...]", leaving out the
     * category part or the filter part when either is empty.
     */
    private void createAddAudit(IncidentSavedSearch search) {
        StringBuilder message = new StringBuilder();
        message.append("Saved incident search '" + search.getName() + "'");
        if (!StringUtil.isEmpty(search.getCategory())) {
            message.append(" in '" + search.getCategory() + "'");
        }
        String filterAudit = getFilterAuditString(search.getFilter());
        if (!StringUtil.isEmpty(filterAudit)) {
            message.append(" with filters: [" + filterAudit + "]");
        }
        AuditEntry event = AuditLog.event(getAuditSession(),
                AuditEntry.EventType.INCIDENT_SAVED_SEARCH_ADD, message.toString());
        getLogic().log(event);
    }

    private void createDeleteAudit(IncidentSavedSearch search) {
        String message = "Deleted incident search '" + search.getName() + "'";
        AuditEntry event = AuditLog.event(getAuditSession(),
                AuditEntry.EventType.INCIDENT_SAVED_SEARCH_DELETE, message);
        getLogic().log(event);
    }

    /**
     * Logs nothing when no compared field differs. Since positionInList is not compared, a move
     * with no other change leaves no audit entry.
     */
    private void createEditAudit(IncidentSavedSearchAdto before, IncidentSavedSearchAdto after) {
        List<AuditChange> changes = findEditDifferences(before, after);
        if (!changes.isEmpty()) {
            String changeList = changes.stream()
                    .map(this::formAuditString)
                    .collect(Collectors.joining(", "));
            getLogic().log(AuditLog.event(getAuditSession(), AuditEntry.EventType.INCIDENT_SAVED_SEARCH_EDIT,
                    "Modified incident search '" + before.name + "' [ " + changeList + " ]"));
        }
    }

    /**
     * A null from gives for example "'category' set TO [Ops]"; otherwise the text reads "'name'
     * changed FROM [a] TO [b]".
     */
    private String formAuditString(AuditChange c) {
        return String.format("'%s' %s TO [%s]", c.what, c.from != null ? "changed FROM [" + c.from + "]" : "set", c.to);
    }

    /**
     * Compares name, category, permission group and filter in that order. Groups are compared as
     * API objects and logged by name, and filters are logged as their audit text.
     */
    private List<AuditChange> findEditDifferences(IncidentSavedSearchAdto before, IncidentSavedSearchAdto after) {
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
            changes.add(new AuditChange("permissionGroup", beforePermissionGroup, afterPermissionGroup));
        }
        if (!ObjectUtil.areEqual(before.filter, after.filter)) {
            String beforeFilter = getFilterAuditString(before.filter);
            String afterFilter = getFilterAuditString(after.filter);
            changes.add(new AuditChange("filter", beforeFilter, afterFilter));
        }

        return changes;
    }

    /**
     * Builds an IncidentFilter from the API filter only to render its audit text. The owner,
     * operator and device each become a one-element list, and custom values are sanitized against
     * the INCIDENT_ALL field set.
     */
    private String getFilterAuditString(IncidentFilterAdto filter) {
        CustomFieldSet cfSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
        IncidentFilter.Builder builder = new IncidentFilter.Builder(getVisit(), getLogic().getServerBundle())
                .setOwners(Collections.singletonList(new PssUserOrGroup(PssUserOrGroup.PssUserType.USER, Credentials.forAppUser(filter.owner), null)))
                .setOperators(Collections.singletonList(new PssUserOrGroup(PssUserOrGroup.PssUserType.USER, Credentials.forAppUser(filter.operator), null)))
                .setDevices(Collections.singletonList(new Device(filter.device, 0)))
                .setCustomFields(CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), cfSet, filter.customValues))
                .setStart(dateTimeFromLong(filter.start), cfSet).setEnd(dateTimeFromLong(filter.end), cfSet)
                .setFreeText(filter.text, cfSet)
                .setIncludeLive(filter.includeLive)
                .setIncludeDeleted(filter.includeDeleted).setOwned(filter.owned)
                .setShared(filter.shared).setSupervised(filter.supervised)
                .setIncludeAllRestricted(hasPermission(PssPermission.INCIDENT_LIST_RESTRICTED_ALL))
                .setRecentlyEdited(filter.recentlyEdited)
                .setOnlySharedIncidents(filter.onlySharedIncidents)
                .setOnlyExternalLink(filter.onlyExternalLinks)
                .setOnlyActiveExternalLink(filter.onlyActiveExternalLinks)
                .setIncludePushed(filter.includeDeleted)
                .setRawAdvancedFilter(filter.advancedFilter);
        return builder.createAuditString();
    }

    /**
     * One changed field for the edit audit; a null from means the value was set rather than
     * changed.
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

}
