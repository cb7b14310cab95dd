/*
 * Builds and shares one Hibernate SessionFactory for this object's entity classes, and binds a
 * HibernateThreadContext to each thread through a ThreadLocal so that the static getSession,
 * commit and rollback calls act on the calling thread's current context. An outer context gets the
 * shared factory, whose stored schema fingerprint is checked the first time it is requested with
 * checking on; a nested context is set up from its parent, and popContext restores that parent.
 * The schema fingerprint is computed from the generated Postgres and SQL Server DDL and compared
 * with the schema_info row. Callers run checkIfUpgradeRequired first and pass its
 * UpgradeRequirements to createOrUpgradeSchema, which either runs the full DDL or steps an
 * upgrader chain through snapshot schemas, applying a SchemaDiff at each step. The same DDL also
 * feeds migration scripts, checkpoints and a forced downgrade to the latest snapshot.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.db.UpgradeRequirements;
import com.albenex.pss.manager.logic.licence.UpgradeLicenceChecker;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DatabaseSnapshotUpgrader;
import com.albenex.pss.manager.schema.GenerateSchemaFingerprint;
import com.albenex.pss.manager.schema.GenericUpgrader;
import com.albenex.pss.manager.schema.PostgresToSQLServerMigrationScriptGenerator;
import com.albenex.pss.manager.schema.SQLServerToPostgresMigrationScriptGenerator;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.SchemaDiff;
import com.albenex.pss.manager.schema.SchemaGrant;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.schema.Upgrader;
import com.albenex.pss.manager.schema.UpgraderSet;
import com.albenex.pss.manager.schema.parser.SchemaParser;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.boot.model.relational.AuxiliaryDatabaseObject;

/**
 * Manages the database context for Hibernate.  Provides a set of methods
 * that create consistent Hibernate sessions and transactions.
 */
public class HibernateContext
{
    private static final Log LOG = Log.makeLog ();

    /**
     * Used in the getThreadContext error text, so the message names the public method that must
     * wrap any database work.
     */
    static final String CONTEXT_WRAP = HibernateContext.class.getName () + ".runInDbContext ()";

    /**
     * Provides a per thread context for Hibernate.  Each call to a
     * HibernateContext method must be within a database context for the
     * current thread.
     */
    private static final ThreadLocal <HibernateThreadContext> threadContext = new ThreadLocal <> ();

    /**
     * These three collections are handed unchanged to every HibernateConfiguration built by
     * makeConfiguration, so they decide both the session factory mappings and the generated DDL,
     * and with it the fingerprint.
     */
    private final Set <Class <? extends HibernateEntityBase>> annotatedClasses;
    private final Set <Class <? extends HibernateJoinEntity>> joinClasses;
    private final List <AuxiliaryDatabaseObject> auxilliaryObjects;

    /**
     * SessionFactory for Hibernate - lazily allocated.
     */
    private SessionFactory sessionFactory;

    /**
     * Are we sure the sessionFactory is pointing at the correct schema?
     */
    private boolean sessionFactoryChecked;

    /**
     * Alias of the DB connection pool in use.
     */
    private final String connectionPoolAlias;

    /**
     * Fingerprint of the stored DB schema, set when the schema is created, checked or upgraded.
     */
    private String schemaFingerprint;

    /**
     * Holds the generated DDL for each database type, filled by getDdlForDatabaseType under the
     * instance lock; entries are never removed, so each dialect's DDL is generated once for the
     * life of this object.
     */
    private final HashMap <DatabaseType, List <String>> ddlCache = new HashMap <> ();

    /**
     * A single interceptor shared by every configuration made here; getMaxId reads its value.
     */
    private final IdentityInterceptor identityInterceptor = new IdentityInterceptor ();

    /**
     * Creates a context using the given connection pool and mapped entity classes.
     */
    public HibernateContext (final Proxool connectionPool,
                             final Set <Class <? extends HibernateEntityBase>> annotatedClasses,
                             final List <AuxiliaryDatabaseObject> auxilliaryObjects,
                             final HashSet <Class <? extends HibernateJoinEntity>> joinClasses)
    {
        // Only the pool's alias is kept, and getConnectionPool looks the pool up again by that
        // alias on each call; auxilliaryObjects and joinClasses are stored without a null check.
        Objects.requireNonNull (annotatedClasses);
        Objects.requireNonNull (connectionPool);
        this.annotatedClasses = annotatedClasses;
        this.auxilliaryObjects = auxilliaryObjects;
        this.joinClasses = joinClasses;
        this.connectionPoolAlias = connectionPool.getAlias ();
    }


    public Proxool getConnectionPool ()
    {
        // The asserts run only with assertions enabled; with them off, a pool that is no longer
        // registered comes back as null and fails later at getConnection.
        final Proxool connectionPool = Proxool.getPool (connectionPoolAlias);
        assert connectionPool != null;
        assert connectionPool.isReferenced ();
        return connectionPool;
    }


    /**
     * Stays null until checkSchemaUpgradeRequired or saveSchemaInfo sets it;
     * checkSchemaFingerprint compares fingerprints but does not store one here.
     */
    public String getSchemaFingerprint ()
    {
        return schemaFingerprint;
    }


    /**
     * Creates a Hibernate configuration for the mapped entities.
     */
    private HibernateConfiguration makeConfiguration ()
    {
        // Each call builds a fresh configuration; it is used both to build the session factory and
        // to generate the DDL per dialect.
        return new HibernateConfiguration (getConnectionPool (),
                                           annotatedClasses,
                                           auxilliaryObjects,
                                           identityInterceptor,
                                           joinClasses);
    }


    /**
     * Returns the shared <code>SessionFactory</code>, building it on first use.  When
     * <code>check</code> is set, the stored schema fingerprint is verified once.
     *
     * @return the shared session factory.
     */
    private synchronized SessionFactory getSessionFactory (final boolean check)
    {
        // Synchronized so that concurrent first callers build only one factory. The check runs
        // before the new factory is published, so if checkSchemaFingerprint throws, sessionFactory
        // stays null and the next call builds again. For example, a first call with check false
        // builds an unchecked factory; a later call with check true takes the else branch, checks
        // once and sets the flag.
        if (sessionFactory == null)
        {
            final SessionFactory sf = buildSessionFactory ();
            if (check)
            {
                checkSchemaFingerprint (sf);
                sessionFactoryChecked = true;
            }
            sessionFactory = sf;
        }
        else if (!sessionFactoryChecked && check)
        {
            // The check runs here on an already built factory; the checkSchemaFingerprint call
            // still happens inside this synchronized method, so other callers wait until it is
            // done.
            checkSchemaFingerprint (sessionFactory);
            sessionFactoryChecked = true;
        }

        return sessionFactory;
    }


    private SessionFactory buildSessionFactory ()
    {
        return makeConfiguration ().buildSessionFactory ();
    }


    /**
     * Not synchronized and sessionFactoryChecked keeps its value, so a factory built again after
     * closing is not checked again if the flag was already set.
     */
    public void closeSessionFactory ()
    {
        if (sessionFactory != null)
        {
            sessionFactory.close ();
            sessionFactory = null;
        }
    }


    protected void checkSchemaFingerprint (final SessionFactory sessionFactory)
    {
        // Runs in a fresh outer context on the given factory rather than through
        // getSessionFactory, because it is called from inside getSessionFactory before the factory
        // is stored. A mismatch throws Error, and runInDbContext wraps any other failure in an
        // Error.
        this.runInDbContext (sessionFactory, new Thrunnable ()
        {

            @Override
            public void run ()
                throws SQLException
            {
                String fingerprint;
                try
                {
                    fingerprint = generateFingerprint ();
                }
                catch (final Exception e)
                {
                    throw new SQLException ("Cannot generate DDLs for fingerprint generation", e);
                }
                // Loads the row through the thread context that runInDbContext has just set up; if
                // no row exists, an Error is thrown before the comparison.
                final String storedFingerprint = getStoredSchemaInfo ().getFingerprint ();
                if (!storedFingerprint.equals (fingerprint))
                {
                    throw new Error ("Schema fingerprint mismatch; Created with fingerprint " + storedFingerprint +
                                     ", but current fingerprint is " + fingerprint +
                                     "; The code been changed without performing a schema upgrade");
                }
                // Goes through the static commit, which throws unless the context created by
                // runInDbContext allows static access.
                commit ();
            }
        });
    }


    /**
     * Works only inside a thread context, because SchemaInfoDAO runs on the current thread's
     * session.
     */
    private SchemaInfo getStoredSchemaInfo ()
    {
        final SchemaInfo schemaInfo = new SchemaInfoDAO ().load ();
        if (schemaInfo == null)
        {
            throw new Error ("No schema fingerprint found; The schema has been generated incorrectly");
        }
        return schemaInfo;
    }


    /**
     * Reads the row on a stateless session over the given connection, outside any thread context,
     * using an unchecked factory because the schema has not been verified yet. getSingleResult
     * needs exactly one row, and the one-element array carries the result out of the lambda.
     */
    private SchemaInfo getStoredSchemaInfo (final Connection connection)
    {
        final SchemaInfo[] schemaInfo = new SchemaInfo[1];
        this.runWithStatelessSession (connection, session ->
        {
            final CriteriaBuilder cb = getSessionFactory (false).getCriteriaBuilder ();
            final CriteriaQuery <SchemaInfo> criteria = cb.createQuery (SchemaInfo.class);
            final Root <SchemaInfo> root = criteria.from (SchemaInfo.class);
            schemaInfo[0] = session.createQuery (criteria.select (root)).getSingleResult ();
        });
        return schemaInfo[0];
    }


    /**
     * Handle returned by {@link #suspendEnclosingContext()}.  Call
     * {@link HibernateContext.SuspendedHibernateContext#close} to revert to the previous
     * context.
     */
    public interface SuspendedHibernateContext
        extends AutoCloseable
    {
        /**
         * Narrows AutoCloseable.close so it throws no checked exception, which lets
         * try-with-resources release the handle without a catch.
         */
        @Override
        void close ();
    }


    /**
     * Detaches the current {@link HibernateThreadContext} from this thread.
     * Subsequent operations with the database may be called that require no
     * HibernateThreadContext to be running.  The enclosing context can be resumed by closing the
     * returned handle.
     */
    public static SuspendedHibernateContext suspendEnclosingContext ()
    {
        // The captured context may be null. Closing the handle sets that captured value back as
        // is, whatever was bound in between, so handles must be closed in reverse order of
        // creation.
        final HibernateThreadContext currentContext = threadContext.get ();
        threadContext.set (null);
        return () -> threadContext.set (currentContext);
    }


    /**
     * An outer context is given the checked shared factory, which may trigger the one-time
     * fingerprint check; a nested one is set up from the current parent. Each push must be matched
     * by popContext with the same context.
     */
    public void pushContext (final HibernateThreadContext context)
    {
        final HibernateThreadContext parentContext = threadContext.get ();
        if (parentContext == null)
        {
            context.initOuter (getSessionFactory (true), null);
        }
        else
        {
            context.initNested (parentContext);
        }
        threadContext.set (context);
    }


    /**
     * Unit test method to push a HibernateThreadContext that requires a {@link SessionFactory}
     * that has been built from a mock database or some other database other than the main one.
     *
     * @param context        The context to push
     * @param sessionFactory A session factory already configured.
     */
    public static void unitTest_pushMockContext (final HibernateThreadContext context, final SessionFactory sessionFactory)
    {
        // Same as pushContext, but the outer context uses the given factory, and no fingerprint
        // check or lazy build of the shared factory takes place.
        final HibernateThreadContext parentContext = threadContext.get ();
        if (parentContext == null)
        {
            context.initOuter (sessionFactory, null);
        }
        else
        {
            context.initNested (parentContext);
        }
        threadContext.set (context);
    }


    /**
     * Compares by identity so contexts must be freed in last-in, first-out order; the caller
     * supplies the parent to restore.
     */
    static void popContext (final HibernateThreadContext context, final HibernateThreadContext parentContext)
    {
        final HibernateThreadContext currentContext = threadContext.get ();
        if (currentContext != context)
        {
            throw new Error ("Wrong context has been freed");
        }
        threadContext.set (parentContext);
    }


    /**
     * Runs the given block in a new outer context using the given session factory.
     * Calls must not be nested.
     */
    private void runInDbContext (
        final SessionFactory sessionFactory,
        final Thrunnable runnable)
    {
        // Refuses to run while any context is bound on this thread, so this always starts a fresh
        // outer context. Every Throwable from the block, Errors included, is wrapped in a new
        // Error, and the context is closed by try-with-resources after the block ends.
        final HibernateThreadContext currentContext = threadContext.get ();
        if (currentContext != null)
        {
            throw new Error ("DB thread context already initialized. Do not nest calls to runInDbContext");
        }
        try (HibernateThreadContext context = new HibernateThreadContext (
            HibernateThreadContext.ThreadContextMode.OUTER, true))
        {
            context.initOuter (sessionFactory, null);
            threadContext.set (context);

            try
            {
                runnable.run ();
            }
            catch (final Throwable e)
            {
                throw new Error (e);
            }
        }
    }


    public void runInDbContext (
        final Thrunnable runnable)
    {
        // Uses the checked factory, so the first database use through this method verifies the
        // schema fingerprint.
        runInDbContext (getSessionFactory (true), runnable);
    }


    private void runWithStatelessSession (final Connection connection, final Consumer <StatelessSession> action)
    {
        // The transaction is committed only if the action returns normally; if it throws, the
        // session is closed with no commit and the exception passes out. Work runs on the caller's
        // JDBC connection, not on a pooled one.
        try (final StatelessSession session = getSessionFactory (false).openStatelessSession (connection))
        {
            final Transaction transaction = session.beginTransaction ();
            action.accept (session);
            transaction.commit ();
        }
    }


    private static HibernateThreadContext getThreadContext ()
    {
        // Every static database helper in this class goes through this method, so calling them
        // with no bound context fails here with an Error.
        final HibernateThreadContext context = threadContext.get ();
        if (context == null)
        {
            throw new Error ("Cannot perform DB actions outside the " +
                             "thread context managed by " + CONTEXT_WRAP);
        }
        return context;
    }


    public static boolean isWithinHibernateContext ()
    {
        return threadContext.get () != null;
    }


    public static boolean isWithinNonReadOnlyHibernateContext ()
    {
        final HibernateThreadContext ctxt = threadContext.get ();
        // Only the outer context's read-only flag decides the result, so a nested context counts
        // as modifiable when its outer one does.
        return ctxt != null && !ctxt.isOuterContextReadOnly ();
    }


    /**
     * Returns the Hibernate session of the current thread context.  This
     * call must be made within a context initiated by a call to {@link #runInDbContext(Thrunnable)}.
     *
     * @return a Hibernate {@link Session} used by the current Hibernate context.
     */
    public static Session getSession (final boolean requireModifyableSession)
    {
        // The flag is passed on to the thread context, which decides whether a read-only context
        // may hand out a session for it.
        return getThreadContext ().getSession (requireModifyableSession);
    }


    /**
     * Only permitted where the current context allows static access.
     */
    public static void rollback ()
    {
        // The context may forbid these static calls; code that holds its HibernateThreadContext is
        // expected to call rollback on that object directly.
        final HibernateThreadContext context = getThreadContext ();
        if (!context.allowStaticAccess ())
        {
            throw new Error ("HibernateContext.rollback() should not be used; use HibernateThreadContext.rollback() instead");
        }
        context.rollback ();
    }


    /**
     * Only permitted where the current context allows static access.
     */
    public static void commit ()
    {
        // Same rule as rollback: the current context must allow static access.
        final HibernateThreadContext context = getThreadContext ();
        if (!context.allowStaticAccess ())
        {
            throw new Error ("HibernateContext.commit() should not be used; use HibernateThreadContext.commit() instead");
        }
        context.commit ();
    }


    public long getMaxId ()
    {
        // Returns the value tracked by the interceptor shared by every session factory built by
        // this object.
        return identityInterceptor.getMaxId ();
    }


    private String generateFingerprint ()
        throws Exception
    {
        // Joins the Postgres DDL and then the SQL Server DDL in that fixed order, so the
        // fingerprint does not depend on which database is running, and a change to either
        // dialect's DDL changes it.
        final ArrayList <String> ddls = new ArrayList <> ();
        ddls.addAll (getDdlForDatabaseType (DatabaseType.POSTGRES));
        ddls.addAll (getDdlForDatabaseType (DatabaseType.SQLSERVER));

        return GenerateSchemaFingerprint.getSchemaFingerprint (ddls);
    }


    private synchronized List <String> getDdlForDatabaseType (
        DatabaseType dbType)
        throws Exception
    {
        // Null means the current database type; the cache is keyed by the resolved type, so null
        // and that type share one entry.
        if (dbType == null)
        {
            dbType = DatabaseType.get ();
        }
        List <String> ddl = ddlCache.get (dbType);
        if (ddl == null)
        {
            // Generation happens under this method's lock, the same lock getSessionFactory uses,
            // so the two never run at the same time on one object.
            ddl = makeConfiguration ().getDdlForDatabaseType (dbType);
            ddlCache.put (dbType, ddl);
        }
        return ddl;
    }


    public UpgradeRequirements checkIfUpgradeRequired (
        final UpgraderSet upgraders, boolean newDbServerInstall)
        throws
        SQLException,
        SchemaUpgradeFailed
    {
        // Only reads the database and returns the decision; nothing is created or changed until
        // createOrUpgradeSchema runs.
        final Proxool connectionPool = getConnectionPool ();
        try (Connection connection = connectionPool.getConnection ())
        {
            connection.setAutoCommit (false);

            // The schema is created from scratch if the caller says the database server is new or
            // if there is no schema_info table in the current schema.
            boolean doCreateSchema =
                newDbServerInstall ||
                    ! schemaInfoTableExists (connection);

            String newFingerprint;
            List <String> newSchemaDdl;
            try
            {
                newFingerprint = generateFingerprint ();
                // If no thread-local type is set and this returns null, getDdlForDatabaseType
                // falls back to DatabaseType.get().
                newSchemaDdl = getDdlForDatabaseType (DatabaseType.getThreadLocalDatabaseType ());
            }
            catch (final Exception e)
            {
                throw new SQLException ("Cannot generate DDLs for fingerprint generation", e);
            }
            // The code's own schema is parsed in both cases: for creation it supplies the DDL, and
            // for an upgrade it is the target of the diffs.
            final Schema newSchema = parseSchemaDdl (
                StringUtil.join (newSchemaDdl, System.lineSeparator ()),
                newFingerprint);

            if (doCreateSchema)
            {
                return UpgradeRequirements.forCreateSchema (newFingerprint, newSchema);
            }
            else
            {
                return checkSchemaUpgradeRequired (connection, upgraders, newSchema, newFingerprint);
            }
        }
    }


    private Schema parseSchemaDdl (
        final String newSchemaDdl,
        final String fingerprint)
        throws SchemaUpgradeFailed
    {
        try
        {
            // The schema name follows the current database type, and basic grants are added if the
            // parsed DDL lacks them. Any failure is logged with its cause but reported as
            // SchemaUpgradeFailed with no version or fingerprint.
            final Schema schema = SchemaParser.createSchema (newSchemaDdl, getSchemaName ());
            SchemaGrant.addBasicSchemaGrantsToSchemaIfMissing (schema);
            return schema;
        }
        catch (final Exception e)
        {
            LOG.error (e, "Error parsing schema %s", fingerprint);
            throw new SchemaUpgradeFailed ("New Schema could not be parsed: " + e.getMessage (), null, null);
        }
    }


    private void createLatestSchema (final Schema newSchema, final String newFingerprint)
        throws
        SchemaCreateFailed,
        SQLException
    {
        final Proxool connectionPool = getConnectionPool ();
        try (Connection connection = connectionPool.getConnection ())
        {
            connection.setAutoCommit (false);

            try
            {
                // Uses the DDL held by the parsed schema, which includes any grants added in
                // parseSchemaDdl, rather than the raw generated DDL.
                final List <String> newSchemaDdl = newSchema.getDdl ();

                final SchemaInfo info = new SchemaInfo (newFingerprint);
                // The schema objects are created before the schema_info row is saved; the first
                // DDL statement that fails stops the creation and no fingerprint is written.
                createSchemaObjectsInDb (connection, newSchemaDdl);
                saveSchemaInfo (connection, info);

                // Null arguments leave the previous-version fields unset and only record the
                // running version; this call uses a separate pool connection, and its SQLException
                // is also turned into SchemaCreateFailed.
                updateApplicationVersionInfo (null, null);
            }
            catch (final SQLException x)
            {
                LOG.error (x, "Error creating schema");
                throw new SchemaCreateFailed (x);
            }
        }
    }


    private UpgradeRequirements checkSchemaUpgradeRequired (
        final Connection connection,
        final UpgraderSet upgraders,
        final Schema newSchema,
        final String newFingerprint)
        throws SQLException,
        SchemaUpgradeFailed
    {

        // Stores the fingerprint found in the database in the field before any decision, so
        // getSchemaFingerprint reports it even when the check later fails.
        final SchemaInfo schemaInfo = getStoredSchemaInfo (connection);
        final String oldFingerprint = schemaInfo.getFingerprint ();
        schemaFingerprint = oldFingerprint;
        final String previousApplicationVersion = getApplicationRecentVersionLabel (connection);

        final boolean upgradeRequired = ! oldFingerprint.equals (newFingerprint);
        // When the fingerprints match, the parsed code schema stands in for the live one and the
        // database metadata is not read.
        final Schema currentSchema = oldFingerprint.equals (newFingerprint) ?
            newSchema :
            getCurrentSchema (connection);
        Upgrader upgrader;
        // A schema that this code created itself needs no upgrader; only an upgrade must end at the
        // last upgrader's fingerprint.
        if (upgradeRequired && ! newFingerprint.equals (upgraders.getFinalFingerprint ()))
        {
            // The diff is worked out only so that it is logged before the failure; its result is
            // not used.
            getSchemaDiffs (currentSchema, oldFingerprint, newSchema, newFingerprint, null);
            LOG.info ("Upgraders do not match schema; computed fingerprint %s, " +
                      "last upgrade finger print %s",
                      newFingerprint,
                      upgraders.getFinalFingerprint ());
            throw new SchemaUpgradeFailed (
                Brand.getManagerName () +
                    " cannot upgrade the database, as the " +
                    "latest upgrader " +
                    upgraders.getFinalFingerprint () +
                    " does not match the current schema " +
                    newFingerprint +
                    ".", previousApplicationVersion, newFingerprint);
        }
        if (upgradeRequired)
        {
            // Example: stored A, code B, and the upgraders end at B, so the upgrader registered
            // for A is fetched and checked to target B.
            upgrader = findRequiredUpgrader (upgraders,
                                             currentSchema,
                                             newSchema,
                                             oldFingerprint,
                                             newFingerprint,
                                             previousApplicationVersion);
            return UpgradeRequirements.forUpgradeSchema (newFingerprint,
                                                         oldFingerprint,
                                                         newSchema,
                                                         currentSchema,
                                                         upgrader,
                                                         previousApplicationVersion);
        }
        // The fingerprints match, so neither creation nor upgrade is needed.
        return UpgradeRequirements.none ();
    }


    public void createOrUpgradeSchema (
        final UpgradeRequirements requirements)
        throws
        SQLException,
        SchemaCreateFailed,
        SchemaUpgradeFailed
    {
        // Creation takes precedence over upgrade; when neither flag is set, nothing is done.
        if (requirements.createRequired)
        {
            createLatestSchema (requirements.newSchema, requirements.newFingerprint);
        }
        else
        if (requirements.upgradeRequired)
        {
            upgradeToLatestSchema (requirements);
        }
    }


    private Upgrader findRequiredUpgrader (
        final UpgraderSet upgraders,
        final Schema currentSchema,
        final Schema newSchema,
        final String oldFingerprint,
        final String newFingerprint,
        final String previousApplicationVersion)
        throws SQLException,
        SchemaUpgradeFailed
    {
        // Log the schema differences before looking up the upgrader.
        getSchemaDiffs (currentSchema,
                        oldFingerprint,
                        newSchema,
                        newFingerprint,
                        null);
        // The upgrader is looked up by the fingerprint stored in the database; a missing entry
        // means no known path from that schema.
        final Upgrader upgrader = upgraders.getUpgraderForFingerprint (oldFingerprint);
        if (upgrader == null)
        {
            throw new SchemaUpgradeFailed (
                Brand.getManagerName () +
                    " does not know how to upgrade the database.",
                previousApplicationVersion, oldFingerprint);
        }
        final String upgraderTargetFingerprint = upgrader.getTargetFingerprint ();
        // Example: stored A, code B, and the upgrader for A targets C, so this throws even if the
        // upgrader set as a whole ends at B.
        if (!newFingerprint.equals (upgraderTargetFingerprint))
        {
            throw new SchemaUpgradeFailed (
                "Upgrade does not target the current schema: upgrader targets " +
                    upgraderTargetFingerprint + " but code fingerprint is " + newFingerprint,
                previousApplicationVersion, oldFingerprint);
        }

        return upgrader;
    }


    private void upgradeToLatestSchema (final UpgradeRequirements requirements)
        throws
        SchemaUpgradeFailed,
        SQLException
    {
        Upgrader upgrader = requirements.upgrader;
        Schema currentSchema = requirements.currentSchema;
        String currentFingerprint = requirements.currentFingerprint;
        final Proxool connectionPool = getConnectionPool ();
        try (Connection connection = connectionPool.getConnection ())
        {
            connection.setAutoCommit (false);

            // The licence check reads the schema captured when the requirements were made and runs
            // before any change, so a refusal leaves the database untouched.
            if (! new UpgradeLicenceChecker ().checkIfUpgradeAllowed (connection, requirements.currentSchema))
            {
                throw new SchemaUpgradeFailed (
                    Brand.getManagerName () + " cannot upgrade the database - you are not licensed to upgrade the product, .",
                    requirements.previousApplicationVersion,
                    requirements.currentFingerprint);
            }

            boolean success = false;
            try
            {
                DatabaseSnapshotUpgrader nextSnapshot;
                // Each pass moves the schema from the current state to the next snapshot; the loop
                // stops when the current upgrader has no snapshot left or a snapshot has no next
                // upgrader.
                while (true)
                {
                    nextSnapshot = upgrader.getNextSnapshot ();
                    if (nextSnapshot == null)
                    {
                        break;
                    }
                    final String snapshotFingerprint = nextSnapshot.getSnapshotFingerprint ();
                    final Schema snapshotSchema =
                        parseSchemaDdl (StringUtil.join (nextSnapshot.getDatabaseCreationDdl (),
                                                         System.lineSeparator ()), snapshotFingerprint);

                    // This first diff uses the generic upgrader, with null defaults for new
                    // columns, and only logs the changes; the diff built next with the real
                    // upgrader is the one applied.
                    getSchemaDiffs (currentSchema,
                                    currentFingerprint,
                                    snapshotSchema,
                                    snapshotFingerprint,
                                    null);

                    SchemaDiff schemaDiff = getSchemaDiffs (currentSchema,
                                                            currentFingerprint,
                                                            snapshotSchema,
                                                            snapshotFingerprint,
                                                            upgrader);
                    upgradeSchema (connection,
                                   currentFingerprint,
                                   snapshotFingerprint,
                                   schemaDiff,
                                   upgrader);

                    // Continue from the snapshot schema in the next iteration.
                    currentFingerprint = snapshotFingerprint;
                    // The parsed snapshot gets the live schema's name so that the next diff
                    // compares schemas under the same name.
                    snapshotSchema.setName (currentSchema.getName ());
                    currentSchema = snapshotSchema;

                    upgrader = nextSnapshot.getNextUpgrader ();//  The last snapshot will not return a next
                    if (upgrader == null)
                    {
                        break;
                    }
                }

                // The last snapshot may not be the code's schema; any remaining step goes from it
                // to the new schema using the upgrader left by the loop.
                if (! currentFingerprint.equals (requirements.newFingerprint))
                {
                    SchemaDiff schemaDiff = getSchemaDiffs (currentSchema,
                                                            currentFingerprint,
                                                            requirements.newSchema,
                                                            requirements.newFingerprint,
                                                            upgrader);
                    upgradeSchema (connection,
                                   currentFingerprint,
                                   requirements.newFingerprint,
                                   schemaDiff,
                                   upgrader);
                }

                // Reloads the row on this same connection and saves the new fingerprint in it, so
                // it becomes part of the upgrade transaction.
                final SchemaInfo schemaInfo = getStoredSchemaInfo (connection);
                schemaInfo.setFingerprint (requirements.newFingerprint);
                saveSchemaInfo (connection, schemaInfo);
                requirements.upgrader.setSchema (null, null);
                // Records the running version as the one that upgraded the database and keeps the
                // fingerprint from before the upgrade; this uses a separate pool connection.
                updateApplicationVersionInfo (Version.getApplicationVersionLabel (), requirements.currentFingerprint);
                success = true;
            }
            catch (final Throwable x)
            {
                LOG.error (x, "Error upgrading schema");
                // Any failure, Errors included, becomes a generic SchemaUpgradeFailed that carries
                // the starting fingerprint; the cause only goes to the log.
                throw new SchemaUpgradeFailed (
                    "There was an internal error during the database upgrade.",
                    requirements.previousApplicationVersion, requirements.currentFingerprint);
            }
            finally
            {
                // success is set only after every step has run, so the commit covers the snapshot
                // steps, the final step and the schema_info update together, and any failure rolls
                // all of them back.
                if (success)
                {
                    connection.commit ();
                }
                else
                {
                    // Undo partial changes on failure
                    connection.rollback ();
                }
            }
        }
    }


    private String getApplicationRecentVersionLabel (
        final Connection connection)
        throws
        SQLException
    {
        String version = null;
        Statement stmt = null;
        try
        {
            // The table is looked up by name with no schema filter; if it is missing, the fixed
            // label for an old database is returned, and if it exists but has no row, a
            // development label is returned.
            ResultSet rs = connection.getMetaData ().getTables (null,
                                                                null,
                                                                "application_info",
                                                                null);
            if (rs.next ())
            {
                stmt = connection.createStatement ();
                final String query = String.format ("select %s from %s",
                                                    "recently_accessed_by_version",
                                                    "application_info");
                rs = stmt.executeQuery (query);
                if (rs.next ())
                {
                    // Only the first row is read; any further rows are ignored.
                    version = rs.getString (1);
                }
                else
                {
                    version = "Unknown - development Pre 3.1?";
                }
            }
            else
            {
                version = "Pre 3.1";
            }
        }
        finally
        {
            if (stmt != null)
            {
                // A failure to close the statement is logged and swallowed so it cannot hide the
                // result or an earlier exception.
                try
                {
                    stmt.close ();
                }
                catch (final Throwable t)
                {
                    LOG.error (t, "Error closing statement");
                }
            }
        }
        return version;
    }


    public void updateApplicationVersionInfo (
        final String dbUpdatedByVersion,
        final String previousFingerprint)
        throws
        SQLException
    {
        final Proxool connectionPool = getConnectionPool ();
        try (Connection connection = connectionPool.getConnection ())
        {
            // Runs on its own pooled connection in its own stateless transaction, separate from
            // any upgrade transaction on another connection.
            runWithStatelessSession (connection, session ->
            {
                final CriteriaBuilder cb = getSessionFactory (false).getCriteriaBuilder ();
                final CriteriaQuery <ApplicationInfo> criteria = cb.createQuery (ApplicationInfo.class);
                final Root <ApplicationInfo> root = criteria.from (ApplicationInfo.class);
                final List <ApplicationInfo> list = session.createQuery (criteria.select (root)).getResultList ();
                // Only the first row is used; when there is none, a new row is built and later
                // inserted.
                ApplicationInfo info = list.isEmpty () ? null : list.get (0);
                if (info == null)
                {
                    info = new ApplicationInfo ();
                }
                // A null argument leaves that field as it is, while the recently-accessed version
                // is always overwritten with the running one.
                if (dbUpdatedByVersion != null)
                {
                    info.setPreviousSchemaUpdatedByVersion (dbUpdatedByVersion);
                }
                if (previousFingerprint != null)
                {
                    info.setPreviousSchemaHash (previousFingerprint);
                }
                info.setRecentlyAccessedByVersion (Version.getApplicationVersionLabel ());
                if (info.isTransient ())
                {
                    session.insert (info);
                }
                else
                {
                    session.update (info);
                }
            });
        }
    }


    private boolean schemaInfoTableExists (final Connection connection)
        throws
        SQLException,
        Error
    {
        final String schemaInfoTableName = "schema_info";

        // Searches only the current database type's schema for an object of type TABLE with this
        // exact name.
        try (ResultSet rs = connection.getMetaData ().getTables (null,
                                           getSchemaName (), schemaInfoTableName, new String[]{"TABLE"}))
        {
            final boolean schemaInfoTableExists = rs.next ();

            if (schemaInfoTableExists)
            {
                // A second match throws an Error, so when true is returned exactly one table was
                // found.
                if (rs.next ())
                {
                    throw new Error ("Multiple \"" +
                                     schemaInfoTableName + "\" tables found.");
                }
            }

            return schemaInfoTableExists;
        }
    }


    private void createSchemaObjectsInDb (
        final Connection connection,
        final List <String> schemaDdl)
        throws SQLException
    {
        try (Statement st = connection.createStatement ())
        {
            // Statements run in list order and each one is logged first; the first failure stops
            // the loop and later statements are not run.
            for (final String ddl : schemaDdl)
            {
                LOG.info (ddl);
                st.executeUpdate (ddl);
            }
        }
    }


    private SchemaDiff getSchemaDiffs (final Schema oldSchema,
                                       final String oldFingerprint,
                                       final Schema newSchema,
                                       final String newFingerprint,
                                       Upgrader upgrader)
    {
        // With no upgrader given, a generic one is used whose new columns get a null default; this
        // serves the log-only diffs.
        if (upgrader == null)
        {
            upgrader = new GenericUpgrader (newFingerprint)
            {
                @Override
                public String getNewColumnDefault (final Table table,
                                                   final Column column)
                {
                    return null;
                }
            };
        }

        final SchemaDiff schemaDiff = new SchemaDiff (oldSchema, newSchema, upgrader);

        LOG.info ("Schema diffs from " + oldFingerprint + " to " + newFingerprint + "...");
        // The whole diff is written to the log between the two info lines, so every upgrade step
        // leaves a record of what changed.
        schemaDiff.print (null);
        LOG.info ("... end");

        return schemaDiff;
    }


    public Schema getCurrentSchema (final Connection connection)
        throws SQLException
    {
        // Reads the live structure from the database metadata under the current schema name.
        return new Schema (connection, null, getSchemaName ());
    }


    private void upgradeSchema (final Connection connection,
                                final String oldFingerprint,
                                final String newFingerprint,
                                final SchemaDiff schemaDiff,
                                final Upgrader upgrader)
        throws
        SQLException,
        SchemaUpgradeFailed
    {
        // Upgrader should NOT be null
        assert upgrader != null;
        // check() runs before apply(connection), so a diff it rejects never reaches the database.
        schemaDiff.check ();

        LOG.info ("Upgrading schema from %s to %s...", oldFingerprint, newFingerprint);
        schemaDiff.apply (connection);
        LOG.info ("... done");
    }


    private void saveSchemaInfo (
        final Connection connection,
        final SchemaInfo schemaInfo)
    {
        // The field is set before the write, so it holds the new fingerprint even if the write
        // then fails.
        schemaFingerprint = schemaInfo.getFingerprint ();

        runWithStatelessSession (connection, (final StatelessSession session) ->
        {
            // A new row is inserted, while a row loaded earlier, as in an upgrade or downgrade, is
            // updated in place.
            if (schemaInfo.isTransient ())
            {
                session.insert (schemaInfo);
            }
            else
            {
                session.update (schemaInfo);
            }
        });
    }


    public static String getSchemaName ()
    {
        final String s;
        // The schema name depends only on the current database type; any other type throws
        // IncompatibleClassChangeError.
        switch (DatabaseType.get ())
        {
            case SQLSERVER:
                s = "dbo";
                break;

            case POSTGRES:
                s = "public";
                break;

            default:
                throw new IncompatibleClassChangeError ();
        }
        return s;
    }


    public void createMigrationScript (
        final Writer writer,
        final DatabaseType type)
        throws Exception
    {
        // The thread-local type is set to the target type only while the DDL is generated and
        // parsed, and then set to null rather than back to its earlier value.
        DatabaseType.setThreadLocalDatabaseType (type);
        final List <String> ddl = getDdlForDatabaseType (type);
        final Schema schema = SchemaParser.createSchema (
            StringUtil.join (ddl, System.lineSeparator ()),
            type == DatabaseType.SQLSERVER ? "dbo" : "public");
        DatabaseType.setThreadLocalDatabaseType (null);
        // For a SQL Server target the schema is handed to the Postgres-to-SQL Server generator,
        // and for any other target to the SQL Server-to-Postgres generator, which writes its
        // output as a batch.
        if (type == DatabaseType.SQLSERVER)
        {
            PostgresToSQLServerMigrationScriptGenerator scriptGenerator =
                new PostgresToSQLServerMigrationScriptGenerator (schema);
            writer.write (scriptGenerator.generateMigrationSQL ());
        }
        else
        {
            SQLServerToPostgresMigrationScriptGenerator scriptGenerator =
                new SQLServerToPostgresMigrationScriptGenerator (schema);
            writer.write (scriptGenerator.generateMigrationBatch ());
        }
    }


    public SchemaCheckpoint getSchemaCheckpoint ()
        throws Exception
    {
        // Bundles the fingerprint with both dialects' cached DDL; SQL Server DDL comes before
        // Postgres DDL here, which is the reverse of the order used to build the fingerprint.
        return new SchemaCheckpoint (
            generateFingerprint (),
            getDdlForDatabaseType (DatabaseType.SQLSERVER),
            getDdlForDatabaseType (DatabaseType.POSTGRES));
    }


    public void forceUnsafeDowngradeToLastSchemaCheckpoint (
        final UpgraderSet upgraders,
        final Upgrader downgrader)
        throws
        SQLException,
        SchemaUpgradeFailed,
        IOException
    {
        final Proxool connectionPool = getConnectionPool ();
        try (Connection connection = connectionPool.getConnection ())
        {
            connection.setAutoCommit (false);

            // Throws if the schema_info table is missing, so a database that was never created
            // cannot be downgraded.
            if (! schemaInfoTableExists (connection))
            {
                throw new Error ("Cannot downgrade database if it doesn't exist");
            }

            final SchemaInfo schemaInfo = getStoredSchemaInfo (connection);
            final String currentFingerprint = schemaInfo.getFingerprint ();
            final Schema currentSchema = getCurrentSchema (connection);

            // The target is always the most recent snapshot in the set, whatever fingerprint the
            // database has now.
            final DatabaseSnapshotUpgrader dsu = upgraders.findMostRecentSnapshot ();
            if (dsu == null)
            {
                throw new Error ("Cannot find database snapshot");
            }
            final String snapshotFingerprint = dsu.getSnapshotFingerprint ();
            final Schema snapshotSchema =
                parseSchemaDdl (StringUtil.join (dsu.getDatabaseCreationDdl (),
                                                 System.lineSeparator ()), snapshotFingerprint);

            // If the database is already at the snapshot, the transaction is rolled back and
            // nothing changes, so running this twice is harmless.
            if (StringUtil.areEqual (snapshotFingerprint, currentFingerprint))
            {
                LOG.info ("Schema already downgraded to %s", snapshotFingerprint);
                connection.rollback ();
                return;
            }

            // The given downgrader shapes the diff; a null downgrader falls back to the generic
            // one with null column defaults. Unlike an upgrade, there is no licence check and no
            // diff check before applying.
            final SchemaDiff schemaDiff = getSchemaDiffs (currentSchema,
                                                          currentFingerprint,
                                                          snapshotSchema,
                                                          snapshotFingerprint,
                                                          downgrader);


            LOG.info ("Downgrading schema from %s to %s...", currentFingerprint, snapshotFingerprint);
            schemaDiff.apply (connection);
            schemaInfo.setFingerprint (snapshotFingerprint);
            saveSchemaInfo (connection, schemaInfo);

            // The diff and the new fingerprint are committed together; the version info in
            // application_info is not touched.
            connection.commit ();
        }
    }


    public static void allocatedReplicatableVersionNumber (final long number)
    {
        // Recorded on the current thread context, so this throws an Error when called outside one.
        getThreadContext ().allocatedReplicatableVersionNumber (number);
    }


    public static long getLowestUnsavedReplicatableVersionNumber ()
    {
        // Goes straight to a static method on HibernateThreadContext without getThreadContext, so
        // no missing-context Error is thrown here.
        return HibernateThreadContext.getLowestUnsavedReplicatableVersionNumber ();
    }
}
