/*
 * Groups the settings of all login realms with a message for when every realm is hidden and the
 * auto-provisioning settings. It also supplies starting configurations: an empty one, a default
 * with one enabled local realm, and a testing variant. From two configurations it decides whether
 * a realm change calls for restarting the web server connectors, and it can serialize itself to
 * JSON with Gson.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RealmsSettings implements Serializable {

    public String allRealmsHiddenMessage;
    public List<RealmSettings> realmsSettings;
    public AutoProvisioningSettings autoProvisioningSettings;

    public static class RealmsSettingsUserType extends JsonUserType<RealmsSettings> {
        @SuppressWarnings("unchecked")
        public RealmsSettingsUserType() {
            super(RealmsSettings.class);
        }
    }

    private static final long serialVersionUID = -1573710270228102337L;

    /**
     * Every field is non-null here: an empty message, an empty modifiable realm list and the
     * default auto-provisioning settings. Callers such as getDefault can therefore add to the list
     * directly.
     */
    public static RealmsSettings getEmpty() {
        RealmsSettings settings = new RealmsSettings();

        settings.allRealmsHiddenMessage = "";
        settings.realmsSettings = new ArrayList<>();
        settings.autoProvisioningSettings = AutoProvisioningSettings.getDefault();

        return settings;
    }

    /**
     * Adds one enabled realm with standard visibility, identifier vm-local and local
     * authentication turned on. Its label comes from the server bundle when logic is given. With
     * null logic it falls back to the literal Login, so this can run without a Logic instance.
     */
    public static RealmsSettings getDefault(Logic logic) {
        RealmsSettings settings = getEmpty();

        RealmSettings defaultRealm = new RealmSettings();
        defaultRealm.authType = RealmSettings.RealmAuthType.VIDEO_MANAGER;
        defaultRealm.visibilityType = RealmSettings.RealmVisibilityType.STANDARD;
        defaultRealm.useLocalAuth = true;
        defaultRealm.enabled = true;
        defaultRealm.identifier = "vm-local";
        defaultRealm.name = logic != null ? logic.getServerBundle().getString(UiBundle.Key.LoginAuthRealmDefaultUsernamePasswordButtonLabel) : "Login";
        settings.realmsSettings.add(defaultRealm);
        settings.autoProvisioningSettings = AutoProvisioningSettings.getDefault();

        return settings;
    }

    /**
     * Same as getDefault, except that auto-provisioning is replaced by its testing defaults.
     */
    public static RealmsSettings getActiveDefaultForTesting(Logic logic) {
        RealmsSettings settings = getDefault(logic);
        settings.autoProvisioningSettings = AutoProvisioningSettings.getActiveDefaultForTesting();

        return settings;
    }

    /**
     * Control function to determine whether changes to RealmsSettings will
     * require the WebServerConnectors to be restarted or not.
     * 
     * A restart is required only if the client certificate realms differ
     * between the current and the new settings.
     */
    public static boolean requiresWebServerConnectorRestart(RealmsSettings currentSettings, RealmsSettings newSettings) {
        // A null settings object counts as having no realms. Going from null to settings with one
        // client-cert realm therefore compares an empty list with a one-element list.
        List<RealmSettings> currentRealms = currentSettings == null ? List.of() : currentSettings.realmsSettings;
        List<RealmSettings> newRealms = newSettings == null ? List.of() : newSettings.realmsSettings;

        // Only CLIENT_CERT_AUTH realms take part. Adding, editing or removing realms of other auth
        // types leaves both filtered lists as they were, so those changes alone do not change the
        // result.
        List<RealmSettings> clientCertAuthRealms = currentRealms.stream().filter(rs -> rs.authType == RealmSettings.RealmAuthType.CLIENT_CERT_AUTH).collect(Collectors.toList());
        List<RealmSettings> maybeNewClientCertAuthRealms = newRealms.stream().filter(rs -> rs.authType == RealmSettings.RealmAuthType.CLIENT_CERT_AUTH).collect(Collectors.toList());

        return !CollectionUtil.matches(clientCertAuthRealms, maybeNewClientCertAuthRealms);
    }

    /**
     * A new Gson instance is created on each call and writes all three fields.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RealmsSettings other = (RealmsSettings) obj;

        return ObjectUtil.areEqual(realmsSettings, other.realmsSettings)
                && StringUtil.areEqual(allRealmsHiddenMessage, other.allRealmsHiddenMessage)
                && ObjectUtil.areEqual(autoProvisioningSettings, other.autoProvisioningSettings);
    }
}
