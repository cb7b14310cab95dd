package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.ShutDownInProgress;

import java.util.List;

/**
 * Base class for objects using Logic
 * It just provides the shortcut methods within the classes
 * to use the main logic methods
 *
 */
public abstract class BaseLogic {

    /**
     * Logic
     */
    protected Logic logic;

    /**
     * Listeners
     */
    protected PssServerListenerSet listeners;

    /**
     * Constructor
     *
     * @param logic
     * @param listeners
     */
    public BaseLogic(Logic logic, PssServerListenerSet listeners) {
        // Both are kept as given; every helper below passes straight to logic, so a null logic
        // fails on first use, not here.
        this.logic = logic;
        this.listeners = listeners;
    }

    /**
     * @return logic
     */
    public Logic getLogic() {
        return logic;
    }

    /**
     * Throws if the server is currently shutting down
     *
     * @throws ShutDownInProgress
     */
    protected void throwIfShuttingDown() {
        // Call this before starting work so a shutdown is reported as ShutDownInProgress rather
        // than as a later failure.
        if (logic.isShuttingDown()) {
            throw new ShutDownInProgress();
        }
    }

    /**
     * @return read only context
     */
    protected PssHibernateThreadContext getReadOnlyContext() {
        return logic.getReadOnlyContext();
    }

    /**
     * @return context
     */
    protected PssHibernateThreadContext getContext() {
        return logic.getContext();
    }

    /**
     * @return outer context as a joinable context
     */
    protected PssHibernateThreadContext getOuterContext() {
        // Same as getOuterContext(true); use the boolean overload when a context that cannot be
        // joined is needed.
        return logic.getOuterContext(true);
    }

    /**
     * @return site
     */
    protected Site getSite() {
        return logic.getSite();
    }

    /**
     * @return the init settings
     */
    protected InitSettings getInitSettings() {
        return logic.getInitSettings();
    }

    /**
     * @return the system settings accessor
     */
    protected SettingsController getSettings() {
        return logic.getSettings();
    }

    /**
     * @param joinable
     * @return outer context
     */
    protected PssHibernateThreadContext getOuterContext(boolean joinable) {
        return logic.getOuterContext(joinable);
    }

    /**
     * @param subject
     * @param permission
     * @return true if the subject has the permission
     */
    protected boolean havePermission(PssSubject subject, PssPermission permission) {
        return logic.havePermission(subject, permission);
    }

    /**
     * Writes an audit log entry
     */
    protected void log(AuditEntry e) {
        logic.log(e);
    }

    /**
     * Writes an audit log entry with translations
     */
    protected void log(AuditEntry e, List<AuditLogTranslation> trans) {
        logic.log(e, trans);
    }

}
