package com.albenex.pss.user.importer.tool.web.client.model;

import lombok.Getter;

/**
 * Result of a login (server's LoginResponseAdto); the server answers 200 even when the login fails, so success must
 * be checked.
 */
@Getter
public class LoginResponse {
    private boolean success;
    private String errorMessage;
}
