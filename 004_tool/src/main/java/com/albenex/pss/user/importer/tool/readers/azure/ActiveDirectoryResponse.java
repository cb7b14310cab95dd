/*
 * Holds the results of one Azure directory fetch: group-member link rows, group records and user
 * records. Each is a set of JSON objects, so rows with equal content are stored once.
 */
package com.albenex.pss.user.importer.tool.readers.azure;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

public class ActiveDirectoryResponse {

    public final Set<JsonObject> groupMembers;
    public final Set<JsonObject> groups;
    public final Set<JsonObject> users;

    public ActiveDirectoryResponse() {
        this.groupMembers = new HashSet<>();
        this.groups = new HashSet<>();
        this.users = new HashSet<>();
    }
}
