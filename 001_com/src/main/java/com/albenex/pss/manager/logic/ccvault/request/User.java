/*
 * Carries a username; the protected no-argument constructor allows subclass or reflective
 * creation.
 */
package com.albenex.pss.manager.logic.ccvault.request;

public class User {
    public String username;

    protected User() {

    }

    public User(String username) {
        this.username = username;
    }
}
