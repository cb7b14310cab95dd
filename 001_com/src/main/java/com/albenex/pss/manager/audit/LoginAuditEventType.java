/*
 * Names login-related audit events: logins, RTSP logins, and two failure kinds.
 */
package com.albenex.pss.manager.audit;

public enum LoginAuditEventType {
  LOGIN, RTSP_LOGIN, CHANGE_PASSWORD_FAILED, ROLE_ELEVATION_FAILED
}
