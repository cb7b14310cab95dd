/*
 * Turns users into a JSON array of username, password hash and TOTP key records, and reads such an
 * array back. The import refuses malformed JSON, a null result, and entries without a username or
 * password, while a missing TOTP key is allowed.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The user list that manage-service exports and imports (encrypted by EncryptingUserSystemTransfer)
 * to move users' password hashes and two-factor (TOTP) keys from one system to another.
 */
public class ManageServiceTFA {

    private final Gson gson = new Gson();

    public static class TFAUser {
        public String username;
        /** The password hash, as the user record holds it. */
        public String password;
        public String totpKey;

        public TFAUser() {
        }

        public TFAUser(String username, String password, String totpKey) {
            this.username = username;
            this.password = password;
            this.totpKey = totpKey;
        }
    }

    /**
     * Keeps the input order; an empty list gives [].
     */
    public String userListToJson(List<PssUserOrGroup> users) {
        List<TFAUser> tfaUsers = users.stream()
                .map(u -> new TFAUser(u.getUsername(), u.getPasswordHash(), u.getTwoFactorAuthenticationKey()))
                .collect(Collectors.toList());
        return gson.toJson(tfaUsers);
    }

    public List<TFAUser> userListFromJson(String json) throws Exception {
        TFAUser[] users;
        try {
            // Gson returns null rather than throwing on empty input, which the check below
            // catches.
            users = gson.fromJson(json, TFAUser[].class);
        } catch (JsonParseException e) {
            throw new Exception("Invalid user list: " + e.getMessage(), e);
        }
        if (users == null) {
            throw new Exception("Empty user list");
        }
        for (TFAUser user : users) {
            // A JSON null element or an object missing either field fails the whole import.
            if (user == null || user.username == null || user.password == null) {
                throw new Exception("User list entry without a username or password");
            }
        }
        // The list is fixed-size and backed by the array.
        return Arrays.asList(users);
    }
}
