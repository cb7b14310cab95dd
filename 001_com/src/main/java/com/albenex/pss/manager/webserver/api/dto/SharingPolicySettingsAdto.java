/*
 * Exposes the defaults applied to anonymous sharing links, read from system settings: the contact
 * email, the expiry time and the permission groups granted. The editable-state fields are filled
 * by the base class.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.custom_fields.CustomField;

import java.util.EnumSet;

public class SharingPolicySettingsAdto extends BaseSettingsAdto {

    public String defaultAnonEmail;
    public int defaultAnonExpiryTime;
    public EnumSet<CustomField.FieldPermGroup> defaultAnonPermissions;

    public SharingPolicySettingsAdto(Settings systemSettings, boolean canEditAll) {
        super(systemSettings, canEditAll);
        defaultAnonEmail = systemSettings.getDefaultAnonymousLinkEmail();
        defaultAnonExpiryTime = systemSettings.getDefaultAnonymousLinkExpiryTime();
        defaultAnonPermissions = systemSettings.getCustomFieldGroupPermissionSet().getPermGroups();
    }
}
