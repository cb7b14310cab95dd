/*
 * Represents who is on the other end of an RTSP connection: an anonymous client, a named user, or
 * a user linked to a system account whose permissions are then checked. It counts references and
 * records the last touch, so an idle identity with no references can expire. When it is not given
 * an audit session, it creates one lazily from the database.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.concurrent.atomic.AtomicInteger;

public class RtspIdentity implements UserPermissionProvider {
    /**
     * 30000 ms, that is 30 seconds of idle time before an unreferenced identity counts as expired.
     */
    private static final int EXPIRY_TIME_MS = 30000;

    private final String name;
    private final String clientName;
    private AuditSession auditSession;
    private Logic logic;
    private PssLoggedInUser pssUser;

    /**
     * Raised by addRef and lowered by releaseRef; any value of zero or below allows expiry.
     */
    private AtomicInteger refCount = new AtomicInteger();

    private long lastTouch = System.currentTimeMillis();

    public static RtspIdentity anon(Logic logic, String clientName) {
        return new RtspIdentity(logic, null, clientName);
    }

    public static RtspIdentity named(Logic logic, String user, String clientName) {
        return new RtspIdentity(logic, user, clientName);
    }

    /**
     * The audit session is built here from the given user, so getAuditSession never queries for
     * it; permissions are restricted only when the user has a linked account.
     */
    public static RtspIdentity forPssUser(Logic logic, AuditUser user, String clientName) {
        RtspIdentity ident = new RtspIdentity(logic, user.getUserName(), clientName);
        ident.auditSession = new AuditSession(user, clientName);
        if (user.getPssUser() != null) {
            ident.pssUser = new PssLoggedInUser(logic, user.getPssUser(), false);
        }
        return ident;
    }

    private RtspIdentity(Logic logic, String name, String clientName) {
        this.logic = logic;
        this.name = name;
        this.clientName = clientName;
    }

    public void touch() {
        lastTouch = System.currentTimeMillis();
    }

    /**
     * Example: if the identity was touched at 1000 and has no references, it is still live at now
     * 31000 (a difference of 30000) and is expired at 31001.
     */
    public boolean isExpired(long now) {
        return refCount.get() <= 0 && now - lastTouch > EXPIRY_TIME_MS;
    }

    public boolean isAnonymous() {
        return name == null;
    }

    public String getUserName() {
        return name;
    }

    /**
     * Synchronized so that concurrent callers create only one audit session. Without logic the
     * session gets a null audit user; otherwise the user is found or created and committed first.
     */
    public synchronized AuditSession getAuditSession() {
        if (auditSession == null) {
            AuditUser auditUser = null;
            if (logic != null) {
                try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
                    auditUser = ctxt.db.auditUsers.findOrCreateForRtsp(this);
                    ctxt.commit();
                }
            }
            auditSession = new AuditSession(auditUser, clientName);
        }
        return auditSession;
    }

    public boolean hasRestrictedPermissions() {
        return pssUser != null;
    }

    @Override
    public boolean hasPermission(PssPermission permission) {
        // Without a linked account every permission is granted; with one, logic must be present
        // and must grant the permission.
        return pssUser == null || (logic != null && logic.havePermission(pssUser.getSubject(), permission));
    }

    @Override
    public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long id,
            SpecificActionPermission.ActionType action) {
        // Object-specific permissions are never granted to RTSP identities.
        return false;
    }

    @Override
    public PssLoggedInUser getLoggedInUser() {
        return pssUser;
    }

    public void releaseRef() {
        refCount.decrementAndGet();
    }

    public void addRef() {
        refCount.incrementAndGet();
    }

    public boolean configChange(ConfigChangeInfo info) {
        if (pssUser != null)
            return pssUser.configChange(info);
        return false;
    }

    @Override
    public String toString() {
        return name == null? "anon" : name;
    }
}
