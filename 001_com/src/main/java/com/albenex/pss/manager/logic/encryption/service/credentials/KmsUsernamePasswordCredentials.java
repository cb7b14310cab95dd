package com.albenex.pss.manager.logic.encryption.service.credentials;

/**
 * The user name and password that authenticate each request to the downstream KMS. The password
 * is left out of toString, so the credentials can't end up in a log.
 */
public record KmsUsernamePasswordCredentials(String username, String password) {
    /**
     * A record's generated toString would print every component, the password included.
     */
    @Override
    public String toString() {
        return "KmsUsernamePasswordCredentials[username=" + username + "]";
    }
}
