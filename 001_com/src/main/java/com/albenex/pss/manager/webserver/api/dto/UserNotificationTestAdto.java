/*
 * Carries one notification address in an API request, with no logic.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class UserNotificationTestAdto {

    public String notificationAddress;

}
