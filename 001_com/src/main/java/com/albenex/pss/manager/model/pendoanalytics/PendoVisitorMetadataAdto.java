/*
 * Plain public-field holder for one visitor's id, visitorId, group, role and permission lists, two
 * feature flags and selected language; the lists start null.
 */
package com.albenex.pss.manager.model.pendoanalytics;

import java.util.List;

public class PendoVisitorMetadataAdto {

    public String id;
    public String visitorId;
    public List<String> userGroups;
    public List<String> userRoles;
    public List<String> userPermissions;
    public boolean touchAssignEnabled;
    public boolean mobileAppEnabled;
    public String languageSelected;

}
