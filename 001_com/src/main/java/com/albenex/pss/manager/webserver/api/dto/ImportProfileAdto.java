/*
 * Builds the editable API view of an import profile. It renders the profile definition as pretty
 * JSON text and masks the stored secret. It also flattens the allowed actions to a string.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.logic.ImportProfileAllowedActions;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.StringUtil;

public class ImportProfileAdto {
    public Long id;
    public String name;
    public String description;
    public String profile;
    public String commitFilePathTemplate;
    public String confirmFilePathTemplate;
    public String confirmFileTemplate;
    public boolean automatic;
    public String authKey;
    public String secret;
    public String allowedActions;

    public ImportProfileAdto() {
    }

    public ImportProfileAdto(ImportProfile profile, ImportProfileAllowedActions allowedActions) {
        this.id = profile.getId();
        this.name = profile.getName();
        this.description = profile.getDescription();
        // A null definition stays null instead of being serialized as JSON.
        this.profile = profile.getProfile() == null ? null : MetadataGsonBuilder.createPrettyWebApiGson(false).toJson(profile.getProfile());
        this.commitFilePathTemplate = profile.getCommitFilePathTemplate();
        this.confirmFilePathTemplate = profile.getConfirmFilePathTemplate();
        this.confirmFileTemplate = profile.getConfirmFileTemplate();
        this.automatic = profile.isAutomatic();
        this.authKey = profile.getAuthKey();
        // The real secret is never sent back. Any non-empty secret becomes the "-(noChange)-"
        // placeholder, and a missing or empty one becomes null, so clients can tell whether a
        // secret exists.
        this.secret = StringUtil.isNotEmpty(profile.getSecret()) ? "-(noChange)-" : null;
        this.allowedActions = allowedActions.asString();
    }

}
