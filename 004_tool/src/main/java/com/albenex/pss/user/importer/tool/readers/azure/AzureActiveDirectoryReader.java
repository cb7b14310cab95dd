/*
 * Reads groups, their members, and the member users and groups from Microsoft Graph, and returns
 * them as flattened JSON rows in an ActiveDirectoryResponse. fetchUsersAndGroups pages through the
 * groups. For each group, getGroupMembers lists the member ids, and processGroupMembers records a
 * link row per member and resolves the member users and groups. processDirectoryRequest turns
 * batches of ids into detailed, flattened objects through the getByIds endpoint. Each Graph
 * listing is followed page by page, a null page ends that listing with whatever was collected, and
 * all results accumulate in the one response object passed down the calls.
 */
package com.albenex.pss.user.importer.tool.readers.azure;

import com.albenex.pss.user.importer.tool.model.db.DatabaseMapping;
import com.albenex.pss.user.importer.tool.readers.azure.auth.AuthenticationProvider;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.CollectionUtil;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.GsonUtil;
import com.albenex.pss.user.importer.tool.util.azure.RequestManager;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.models.DirectoryObjectGetByIdsParameterSet;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.DirectoryObjectGetByIdsCollectionPage;
import com.microsoft.graph.requests.DirectoryObjectGetByIdsCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.GroupCollectionPage;
import com.microsoft.graph.requests.GroupCollectionRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class AzureActiveDirectoryReader {

    private static final Log LOG = Log.makeLog();
    private static final String ODATA_USER_TYPE = "#microsoft.graph.user";
    private static final String ODATA_GROUP_TYPE = "#microsoft.graph.group";
    /**
     * Largest number of ids placed in one getByIds request; id lists are sent when they reach this
     * size, and the remainder is sent after the loop.
     */
    private static final int DIRECTORY_OBJECT_LIMIT = 1000;

    private final DataValidator dataValidator;
    private final GraphServiceClient<Request> graphClient;

    /**
     * The Graph client authenticates with settings taken from the import state's configuration,
     * and the same state backs the DataValidator used for id checks and flattening.
     */
    public AzureActiveDirectoryReader(State userImportState) {
        this.dataValidator = new DataValidator(userImportState);
        this.graphClient = GraphServiceClient.builder()
                .authenticationProvider(AuthenticationProvider.from(userImportState.getConfiguration()))
                .buildClient();
    }

    public ActiveDirectoryResponse fetchUsersAndGroups(DatabaseMapping.AzureMapping fetchQueries) {
        LOG.info("Retrieving groups and members...");

        ActiveDirectoryResponse azureResponse = new ActiveDirectoryResponse();
        // A null mapping becomes an empty AzureMapping so the query getters below can be called.
        // The member query selects which groups are listed, while the group and user queries shape
        // the detail requests.
        fetchQueries = fetchQueries == null ? new DatabaseMapping.AzureMapping() : fetchQueries;
        GroupCollectionRequestBuilder requestBuilder = graphClient.groups();
        GroupCollectionPage response = requestBuilder.buildRequest(RequestManager.buildQueryOptions(fetchQueries.getMemberQuery())).get();
        // A null first page yields an empty response, while a null later page only stops paging
        // and keeps the groups gathered so far.
        if (response == null) {
            return new ActiveDirectoryResponse();
        }
        List<Group> currentPage = response.getCurrentPage();
        while (requestBuilder != null) {
            List<String> groupsIds = new ArrayList<>();
            for (Group azureGroup : currentPage) {
                JsonObject joAzureGroup = GsonUtil.toJsonObject(azureGroup);
                dataValidator.checkIfAzureObjectHasId(joAzureGroup);
                String idGroup = joAzureGroup.get("id").getAsString();
                groupsIds.add(idGroup);
                // Members are stored under "members" because processGroupMembers reads them back
                // from that property of the group object.
                joAzureGroup.add("members", getGroupMembers(idGroup));
                processGroupMembers(joAzureGroup, fetchQueries.getGroupQuery(), fetchQueries.getUserQuery(), azureResponse);

                // The ids of this page's groups are also resolved to detailed records, in batches
                // of at most DIRECTORY_OBJECT_LIMIT.
                if (groupsIds.size() == DIRECTORY_OBJECT_LIMIT) {
                    azureResponse.groups.addAll(processDirectoryRequest(groupsIds, fetchQueries.getGroupQuery()));
                    groupsIds = new ArrayList<>();
                }
            }
            // Sends the ids left over from this page. An empty list makes processDirectoryRequest
            // return at once without a request, which is the case when a page holds exactly 1000
            // groups.
            if (groupsIds.size() < DIRECTORY_OBJECT_LIMIT) {
                azureResponse.groups.addAll(processDirectoryRequest(groupsIds, fetchQueries.getGroupQuery()));
            }
            // A null next-page builder marks the last page and ends the loop.
            requestBuilder = response.getNextPage();
            if (requestBuilder != null) {
                response = requestBuilder.buildRequest().get();
                if (response == null) {
                    break;
                }
                currentPage = response.getCurrentPage();
            }
        }
        return azureResponse;
    }

    /**
     * Posts the ids to getByIds, limited to the user and group types, with queryParams as OData
     * options, and flattens each returned object. Results from all pages are combined into one
     * list, and an empty or null id list returns an empty list without a request.
     */
    private List<JsonObject> processDirectoryRequest(List<String> ids, String queryParams) {
        if (CollectionUtil.isListNullOrEmpty(ids)) {
            return new ArrayList<>();
        }
        LOG.info("Retrieving users or groups information...");

        DirectoryObjectGetByIdsCollectionRequestBuilder requestBuilder = graphClient.directoryObjects()
                .getByIds(DirectoryObjectGetByIdsParameterSet.newBuilder()
                        .withIds(ids)
                        .withTypes(List.of("user", "group"))
                        .build());
        DirectoryObjectGetByIdsCollectionPage response = requestBuilder.buildRequest(RequestManager.buildQueryOptions(queryParams)).post();
        if (response == null) {
            return new ArrayList<>();
        }
        List<DirectoryObject> currentPage = response.getCurrentPage();
        List<JsonObject> usersOrGroups = new ArrayList<>();
        while (requestBuilder != null) {
            for (DirectoryObject azureUserOrGroup : currentPage) {
                JsonObject joAzureUserOrGroup = GsonUtil.toJsonObject(azureUserOrGroup);
                dataValidator.checkIfAzureObjectHasId(joAzureUserOrGroup);
                JsonObject mappedAzureUserOrGroup = new JsonObject();
                // The object is first flattened into mappedAzureUserOrGroup with no key prefix,
                // and its array-valued properties are handled separately below.
                dataValidator.expandJsonObject(joAzureUserOrGroup, "", mappedAzureUserOrGroup);

                List<JsonObject> mappedArrayValues = new ArrayList<>();
                // Each array property is passed to processJsonArray with its key plus an
                // underscore as the prefix, together with the flattened object, and the rows it
                // returns are gathered.
                joAzureUserOrGroup.entrySet().forEach(entry -> {
                    if (entry.getValue() != null && entry.getValue().isJsonArray()) {
                        mappedArrayValues.addAll(dataValidator.processJsonArray(entry.getValue().getAsJsonArray(),
                                entry.getKey() + "_", mappedAzureUserOrGroup));
                    }
                });
                // When any array property produced rows, those rows are stored instead of the
                // single flattened object, so one directory object can yield several rows.
                if (mappedArrayValues.isEmpty()) {
                    usersOrGroups.add(mappedAzureUserOrGroup);
                } else {
                    usersOrGroups.addAll(mappedArrayValues);
                }
            }
            requestBuilder = response.getNextPage();
            if (requestBuilder != null) {
                response = requestBuilder.buildRequest().post();
                if (response == null) {
                    break;
                }
                currentPage = response.getCurrentPage();
            }
        }
        return usersOrGroups;
    }

    /**
     * Emits one link row per member with the keys member_odata.type, member_id and group_id, then
     * resolves user members with the user query and group members with the group query. Members of
     * any other OData type get a link row but no detail lookup. For example, 2345 user members
     * lead to requests of 1000 ids, then 1000, then 345 after the loop.
     */
    private void processGroupMembers(JsonObject joAzureGroup, String groupQueryParam, String userQueryParam, ActiveDirectoryResponse azureResponse) {
        List<String> userMembersIds = new ArrayList<>();
        List<String> groupMembersIds = new ArrayList<>();

        String groupId = joAzureGroup.get("id").getAsString();
        JsonArray members = joAzureGroup.get("members").getAsJsonArray();
        for (JsonElement e : members) {
            JsonObject memberObject = e.getAsJsonObject();
            // Each member must carry "@odata.type" and "id": when a key is missing, get returns
            // null and getAsString throws.
            String oDataType = memberObject.get("@odata.type").getAsString();
            String memberId = memberObject.get("id").getAsString();
            JsonObject mappedMember = new JsonObject();
            mappedMember.addProperty("member_odata.type", oDataType);
            mappedMember.addProperty("member_id", memberId);
            mappedMember.addProperty("group_id", groupId);
            azureResponse.groupMembers.add(mappedMember);

            if (ODATA_USER_TYPE.equalsIgnoreCase(oDataType)) {
                userMembersIds.add(memberId);
                if (userMembersIds.size() == DIRECTORY_OBJECT_LIMIT) {
                    azureResponse.users.addAll(processDirectoryRequest(userMembersIds, userQueryParam));
                    userMembersIds = new ArrayList<>();
                }
            } else if (ODATA_GROUP_TYPE.equalsIgnoreCase(oDataType)) {
                groupMembersIds.add(memberId);
                if (groupMembersIds.size() == DIRECTORY_OBJECT_LIMIT) {
                    azureResponse.groups.addAll(processDirectoryRequest(groupMembersIds, groupQueryParam));
                    groupMembersIds = new ArrayList<>();
                }
            }
        }
        if (userMembersIds.size() < DIRECTORY_OBJECT_LIMIT) {
            azureResponse.users.addAll(processDirectoryRequest(userMembersIds, userQueryParam));
        }
        if (groupMembersIds.size() < DIRECTORY_OBJECT_LIMIT) {
            azureResponse.groups.addAll(processDirectoryRequest(groupMembersIds, groupQueryParam));
        }
    }

    /**
     * Lists the group's members with only the id selected, and returns them from all pages as JSON
     * objects converted by GsonUtil.
     */
    private JsonArray getGroupMembers(String idGroup) {
        DirectoryObjectCollectionWithReferencesRequestBuilder requestBuilder = graphClient.groups(idGroup)
                .members();
        DirectoryObjectCollectionWithReferencesPage response = requestBuilder.buildRequest().select("id").get();
        if (response == null) {
            return new JsonArray();
        }
        List<DirectoryObject> currentPage = response.getCurrentPage();
        JsonArray members = new JsonArray();
        while (requestBuilder != null) {
            for (DirectoryObject directoryMembers : currentPage) {
                members.add(GsonUtil.toJsonObject(directoryMembers));
            }
            requestBuilder = response.getNextPage();
            if (requestBuilder != null) {
                response = requestBuilder.buildRequest().get();
                if (response == null) {
                    break;
                }
                currentPage = response.getCurrentPage();
            }
        }
        return members;
    }
}
