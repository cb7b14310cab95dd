/*
 * Provides the shared database setup for command-line tools. The constructor reads the init
 * settings, sets the database type, connects using the password from PasswordFileHelper, stops if
 * a schema upgrade is needed, then finds or creates the audit user and switches version numbering
 * to worker mode. Subclasses open Hibernate contexts through the create methods, each of which
 * pushes its context onto the database's context stack, and record changes through audit. close
 * shuts the database down, so instances are used with try-with-resources.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.HibernateThreadContext;
import com.albenex.pss.manager.hibernate.SchemaCreateFailed;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditStatus;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.UserPrincipal;
import java.sql.SQLException;

import javax.security.auth.login.LoginException;

/**
 * Base for command-line tools which need to work on the local database.
 */
public class ManageWithDb implements AutoCloseable {
    private static final Log LOG = Log.makeLog();

    /**
     * Reports an expected failure with a message for the user; ManageApiKeys prints it and exits
     * with 2.
     */
    public static class ProblemException extends Exception {
        private static final long serialVersionUID = -109806528468186593L;

        public ProblemException(String message) {
            super(message);
        }
    }

    /**
     * Set once by the constructor and read by the context, audit and verification methods.
     */
    private InitSettings settings;
    private DomainUser user;
    private PssDatabase db;
    private AuditUser auditUser;

    protected ManageWithDb(DomainUser user) throws ClassNotFoundException, SchemaUpgradeFailed, SchemaCreateFailed, SQLException, IOException {
        this.user = user;
        this.settings = new InitSettings(false);

        LOG.info("Connecting to %s at %s:%s", this.settings.getDbType(), this.settings.getDbHost(), this.settings.getDbPort());
        DatabaseType.setDatabaseType(this.settings.getDbType());
        // The database must be set up before findOrCreateAuditUser, which opens a context on it.
        // The password is empty when the init settings turn the password file off.
        this.db = PssDatabase.setup(
                this.settings.getDbHost(),
                this.settings.getDbPort(),
                "pss",
                "pss",
                PasswordFileHelper.getPassword(this.settings),
                this.settings.getJdbcConnectionString(),
                false,
                this.settings.getDbMaxConnectionPoolConnections(),
                this.settings.getDbMaxActiveTimeSecs());

        UpgradeRequirements requirements = this.db.getUpgradeRequirements(false, false);
        // Stops construction with an exception when the schema needs upgrading, so tools run only
        // against a current schema.
        requirements.throwIfUpgradeRequired();

        this.auditUser = findOrCreateAuditUser(user);

        ReplicatableVersionNumber.setWorkerMode();
    }

    /**
     * Runs the tool as the DomainUser returned by forApplicationUser, which can fail with
     * LoginException.
     */
    public ManageWithDb() throws ClassNotFoundException, SchemaUpgradeFailed, SchemaCreateFailed, LoginException, SQLException, IOException {
        this(DomainUser.forApplicationUser());
    }

    @Override
    public void close() {
        this.db.shutdown();
    }

    public void verifyRunningAsServiceUser(String serviceUserOverride) throws ProblemException, IOException {
        File serviceUserFile = OsUtil.getFileOwnedByServiceUser();
        UserPrincipal fileOwner = Files.getOwner(serviceUserFile.toPath());
        LOG.info("Owner of %s is %s", serviceUserFile, fileOwner.getName());

        // The expected service user is the owner of a marker file unless a non-empty override is
        // given. With an empty override and a file owned by account A, the tool passes only when
        // the running user's Windows identity is A; otherwise it throws ProblemException.
        String serviceUser = StringUtil.defaultIfEmpty(serviceUserOverride, fileOwner.getName());
        LOG.info("Service user is deduced to be %s", serviceUser);
        LOG.info("Program is running as %s", user.asWindowsIdentity());

        if (! StringUtil.areEqual(user.asWindowsIdentity(), serviceUser)) {
            throw new ProblemException(String.format("Tool must be run as service user %s", serviceUser));
        }
    }

    protected InitSettings getSettings() {
        return this.settings;
    }

    // for a new regular context
    public PssHibernateThreadContext createContext() {
        // Every context is pushed onto the shared context stack when created; callers here close
        // it with try-with-resources.
        PssHibernateThreadContext context = new PssHibernateThreadContext(this.db, HibernateThreadContext.ThreadContextMode.REGULAR, false);
        this.db.hibernateContext.pushContext(context);
        return context;
    }

    // for a new read-only context
    public PssHibernateThreadContext createReadOnlyContext() {
        PssHibernateThreadContext context = new PssHibernateThreadContext(this.db, HibernateThreadContext.ThreadContextMode.READ_ONLY, false);
        this.db.hibernateContext.pushContext(context);
        return context;
    }

    // for a new outer context
    public PssHibernateThreadContext createOuterContext() {
        PssHibernateThreadContext context = new PssHibernateThreadContext(this.db, HibernateThreadContext.ThreadContextMode.OUTER, false);
        this.db.hibernateContext.pushContext(context);
        return context;
    }

    /**
     * Runs once during construction, in its own context that it commits, passing FULL_AUDIT status
     * to findOrCreate.
     */
    private AuditUser findOrCreateAuditUser(DomainUser user) {
        AuditUser auditUser = null;
        try (PssHibernateThreadContext ctxt = createContext()) {
            auditUser = this.db.auditUsers.findOrCreate(null, user, AuditStatus.FULL_AUDIT, false);
            ctxt.commit();
        }
        return auditUser;
    }

    public AuditSession getAuditSession() {
        // Builds a new AuditSession on each call around the audit user resolved at construction.
        return new AuditSession(getAuditUser(), null);
    }

    protected AuditUser getAuditUser() {
        return this.auditUser;
    }

    public void audit(AuditEntry entry) {
        try (PssHibernateThreadContext ctxt = createContext()) {
            // Stamps the entry with the local basestation before saving it, in a separate context
            // that this method commits.
            entry.setBasestation(this.db.basestation.getLocal());
            ctxt.db.auditEntries.save(entry);
            ctxt.commit();
        }
    }

}
