/*
 * Carries a role summary and a password as a plain pair, with no behaviour.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class PrivilegeElevationAdto {
    public PssRoleSummaryAdto roleAdto;

    public String password;
}
