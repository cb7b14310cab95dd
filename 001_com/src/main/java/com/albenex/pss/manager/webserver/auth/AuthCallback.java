/*
 * Callback run after a successful login; the API-key path passes a null subject and the bearer
 * path a null key.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;

@FunctionalInterface
public interface AuthCallback {
    void action(Logic logic, AuditUser user, ApiKey apiKey, PssSubject subject);
}
