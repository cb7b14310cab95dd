/*
 * Permission policy: an includeMe flag, plus entities to include, groups to share with and
 * partitions.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.List;

public class PermissionPolicyAdto {
    public boolean includeMe;
    public List<PermissionPolicyEntityAdto> includeEntities;
    public List<String> shareWithGroups;
    public List<String> partitions;
}
