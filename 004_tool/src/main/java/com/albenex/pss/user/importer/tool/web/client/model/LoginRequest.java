package com.albenex.pss.user.importer.tool.web.client.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of a password login (server's LoginRequestAdto).
 */
@Getter
@Setter
public class LoginRequest {
    private String userName;
    private String password;
}
