/*
 * Carries the inputs of one login attempt. The constructor takes the credentials, a two-factor
 * code and two flags; OAuth details are set later through setters: group roles, attributes,
 * auto-provisioning group names, a user token, the requested URL and a login URL code. toString()
 * prints only the credentials. toString(true) appends group ids, attributes and auto-provisioning
 * groups.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.Credentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateCredentials {

    private Credentials credentials;
    private String tfaCode;
    private boolean userAgreementConfirmed;
    private boolean loginMethodSkipsTfa;

    /**
     * Keyed by group id, and toString(true) prints only these keys. setGroupRoles turns null into
     * an empty map, so the getter does not return null.
     */
    private Map<String, GroupRole> groupRoles;
    private String oAuthName;
    /**
     * Starts as null and the setter stores null as given, so readers of getAttributes must handle
     * null.
     */
    private Map<String, String> attributes;

    private List<String> autoProvisioningOAuthGroups; //group names to auto provision the user
    private String requestedUrl;
    private String loginUrlCode;
    private OAuth2UserToken userToken;

    public AuthenticateCredentials(Credentials credentials, String tfaCode, boolean userAgreementConfirmed, boolean loginMethodSkipsTfa) {
        // The assert runs only when assertions are enabled. Without that, a null credentials
        // object is stored, and both toString methods then throw NullPointerException.
        assert credentials != null;
        this.credentials = credentials;
        this.tfaCode = tfaCode;
        this.userAgreementConfirmed = userAgreementConfirmed;
        this.loginMethodSkipsTfa = loginMethodSkipsTfa;
        // toString(true) calls isEmpty on this list with no null check, so it depends on the list
        // staying non-null. That covers this initial empty list and any list later passed to
        // setAutoProvisioningOAuthGroups.
        this.autoProvisioningOAuthGroups = new ArrayList<>();
        this.groupRoles = new HashMap<>();
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public String getTfaCode() {
        return tfaCode;
    }

    public boolean isUserAgreementConfirmed() {
        return userAgreementConfirmed;
    }

    public void setUserAgreementConfirmed(boolean userAgreementConfirmed) {
        this.userAgreementConfirmed = userAgreementConfirmed;
    }

    public boolean getLoginMethodSkipsTfa() {
        return loginMethodSkipsTfa;
    }

    public String toString() {
        return credentials.toString();
    }

    /**
     * Example: if the credentials print as "bob", the group ids are g1 and g2, and the attributes
     * hold mail->x, the result is "bob::groups:g1:g2::attributes:mail->x". Group and attribute
     * order follows the maps' iteration order. Sections whose collections are empty or null are
     * left out.
     */
    public String toString(boolean all) {
        if (!all) return toString();
        StringBuilder sb = new StringBuilder(toString());

        if (groupRoles != null && !groupRoles.isEmpty()) {
            sb.append("::groups");
            for (String id : groupRoles.keySet()) {
                sb.append(":").append(id);
            }
        }

        if (attributes != null && !attributes.isEmpty()) {
            sb.append("::attributes");
            attributes.forEach((key, value) -> sb.append(":").append(key).append("->").append(value));
        }

        if (!autoProvisioningOAuthGroups.isEmpty()) {
            sb.append("::autoProvisioningOAuthGroups");
            autoProvisioningOAuthGroups.forEach(oauthGroup -> sb.append(":").append(oauthGroup));
        }

        return sb.toString();
    }

    public void setGroupRoles(Map<String, GroupRole> groupRoles) {
        // Replacing null with an empty map keeps toString(true) and any caller of getGroupRoles
        // free of null checks.
        this.groupRoles = (groupRoles != null) ? groupRoles : new HashMap<>();
    }

    public Map<String, GroupRole> getGroupRoles() {
        return this.groupRoles;
    }

    public void setoAuthName(String oAuthName) {
        this.oAuthName = oAuthName;
    }

    public String getoAuthName() {
        return oAuthName;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    public List<String> getAutoProvisioningOAuthGroups() {
        return autoProvisioningOAuthGroups;
    }

    /**
     * The list is stored exactly as given; null is not replaced here, unlike in setGroupRoles.
     */
    public void setAutoProvisioningOAuthGroups(List<String> autoProvisioningOAuthGroups) {
            this.autoProvisioningOAuthGroups = autoProvisioningOAuthGroups;
    }

    public String getRequestedUrl() {
        return requestedUrl;
    }

    public void setRequestedUrl(String requestedUrl) {
        this.requestedUrl = requestedUrl;
    }

    public String getLoginUrlCode() {
        return loginUrlCode;
    }

    public void setLoginUrlCode(String loginUrlCode) {
        this.loginUrlCode = loginUrlCode;
    }

    public OAuth2UserToken getUserToken() {
        return userToken;
    }

    public void setUserToken(OAuth2UserToken userToken) {
        this.userToken = userToken;
    }


}
