/*
 * Runs PssDatabase against a real PostgreSQL database, with a few parser checks that need no
 * database. Each database test drops and recreates the public schema, sets the database type to
 * POSTGRES, builds a PssDatabase through setup() and creates the schema. It then writes through a
 * REGULAR PssHibernateThreadContext and reads back through a READ_ONLY one, shutting the instance
 * down in a finally block. Some rows are written or altered with plain JDBC through execute(),
 * which opens its own connection, so Hibernate meets them only as already committed data. The two
 * parser tests call SchemaParser and WhereClauseNormalizer directly.
 */
package com.albenex.pss.manager.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao.UserFilter;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.HibernateThreadContext.ThreadContextMode;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.incidents.AutoDeleteIncidentsByCategoryTaglist;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DashboardMessage;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.IncidentVideoFileRemoval;
import com.albenex.pss.manager.model.OfficerPreferences;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectFilter;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig.CustomFieldValueConfig;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.schema.parser.SchemaParser;
import com.albenex.pss.manager.schema.parser.WhereClauseNormalizer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.type.StandardBasicTypes;
import org.junit.jupiter.api.Test;

/**
 * PssDatabase on a PostgreSQL database that the test empties first: PSS_TEST_DB_HOST (localhost),
 * PSS_TEST_DB_PORT (5432), PSS_TEST_DB_NAME, PSS_TEST_DB_USER and PSS_TEST_DB_PASSWORD (all
 * pss_test); the user must own the database.
 */
class PssDatabaseTest {

    /**
     * The five settings are read once, when the class loads, so changing the environment during a
     * run has no effect. getOrDefault falls back only when a variable is absent; a variable that
     * is set but empty is kept as it is.
     */
    private static final String HOST = env("PSS_TEST_DB_HOST", "localhost");
    private static final String PORT = env("PSS_TEST_DB_PORT", "5432");
    private static final String NAME = env("PSS_TEST_DB_NAME", "pss_test");
    private static final String USER = env("PSS_TEST_DB_USER", "pss_test");
    private static final String PASSWORD = env("PSS_TEST_DB_PASSWORD", "pss_test");

    /**
     * Reaches the messages table through the project's DAO base with native SQL.
     */
    static class MessageSql extends DAO<DashboardMessage> {
        /**
         * Binding the DAO to DashboardMessage is what lets buildCriteriaQuery and
         * processResultsWithNoJoinsByCriteria below work on that entity. Instances are only used
         * after a context has been pushed onto the thread.
         */
        MessageSql() {
            super(DashboardMessage.class);
        }

        /**
         * The scalar is declared LONG, so each result row is a Number. count(*) always yields
         * exactly one row, so summing the stream turns that row into a plain long, for example 0
         * when no title matches.
         */
        long countWithTitle(String title) {
            return createSQLQuery("select count(*) as n from dashboard_message where title = :title")
                    .addScalar("n", StandardBasicTypes.LONG).setParameter("title", title, StandardBasicTypes.STRING)
                    .list().stream().mapToLong(n -> ((Number) n).longValue()).sum();
        }

        /**
         * The criteria builder adds no restriction, so every message is visited. The callback
         * collects each entity's title in visiting order.
         */
        List<String> titles() {
            List<String> titles = new ArrayList<>();
            processResultsWithNoJoinsByCriteria(buildCriteriaQuery((b, q, r, p) -> {}), m -> titles.add(m.getTitle()));
            return titles;
        }
    }

    /**
     * Creates the schema on an emptied database and commits one message. It reads the message back
     * three ways: by id, by native count and by criteria listing. A second PssDatabase over the
     * same tables must then find nothing to create or upgrade.
     */
    @Test
    void createsTheSchemaStoresAnEntityAndAcceptsTheSchemaLater() throws Exception {
        emptyDatabase();
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);

        PssDatabase db = setup();
        try {
            // On a database that emptyDatabase() has just cleared, the requirements must call for
            // creation, and applying them must report success.
            UpgradeRequirements requirements = db.getUpgradeRequirements(false, true);
            assertTrue(requirements.createRequired);
            assertTrue(db.createOrUpgradeSchema(requirements));

            long id;
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.REGULAR, false)) {
                // The context is pushed before any DAO call, because ctxt.db and MessageSql act on
                // the pushed context. The id is read only after save and commit.
                db.hibernateContext.pushContext(ctxt);
                // Taking values()[0] picks any existing message type; nothing below depends on
                // which one it is.
                DashboardMessage message = new DashboardMessage(DashboardMessage.DashboardMessageType.values()[0], "Hello", "World", null, true);
                ctxt.db.dashboardMessages.save(message);
                ctxt.commit();
                id = message.getId();
            }
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.READ_ONLY, false)) {
                db.hibernateContext.pushContext(ctxt);
                assertEquals("World", ctxt.db.dashboardMessages.getById(id).getText());
                MessageSql sql = new MessageSql();
                // The expected 1 for the saved title and 0 for an unknown one also confirm that
                // the :title parameter is bound, rather than every row being counted.
                assertEquals(1, sql.countWithTitle("Hello"));
                assertEquals(0, sql.countWithTitle("Goodbye"));
                assertEquals(List.of("Hello"), sql.titles());
            }
        } finally {
            db.shutdown();
        }

        // A fresh instance, started after the first was shut down. If the schema just created did
        // not match what PssDatabase expects, this check would ask for creation or an upgrade.
        PssDatabase again = setup();
        try {
            UpgradeRequirements requirements = again.getUpgradeRequirements(false, false);
            assertFalse(requirements.createRequired || requirements.upgradeRequired);
        } finally {
            again.shutdown();
        }
    }

    /**
     * After a normal schema creation, the stored fingerprint is replaced through raw SQL. The next
     * requirements check must then throw SchemaUpgradeFailed rather than return a plan.
     */
    @Test
    void refusesADatabaseThatNoUpgraderLeadsFrom() throws Exception {
        emptyDatabase();
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);

        PssDatabase db = setup();
        try {
            assertTrue(db.createOrUpgradeSchema(db.getUpgradeRequirements(true, true)));
            // Overwrites the fingerprint in every schema_info row with one that the test expects
            // no upgrader to start from.
            execute("update schema_info set fingerprint = '00000000000000000000000000000000'");

            assertThrows(SchemaUpgradeFailed.class, () -> db.getUpgradeRequirements(false, true));
        } finally {
            db.shutdown();
        }
    }

    /**
     * Saves two users with two RFID ids each, then fetches a page whose limit is far above the
     * user count. Each user must come back exactly once.
     */
    @Test
    void listsEachUserOnceUnderALimitAboveTheirCount() throws Exception {
        emptyDatabase();
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);

        PssDatabase db = setup();
        try {
            assertTrue(db.createOrUpgradeSchema(db.getUpgradeRequirements(true, true)));
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.REGULAR, false)) {
                db.hibernateContext.pushContext(ctxt);
                for (String name : new String[]{"alice", "bob"}) {
                    PssUserOrGroup user = new PssUserOrGroup(PssUserOrGroup.PssUserType.USER, Credentials.forAppUser(name), name);
                    user.setRfidIds(Set.of(name + "1", name + "2"));
                    ctxt.db.pssUsersAndGroups.save(user);
                }
                ctxt.commit();
            }
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.READ_ONLY, false)) {
                db.hibernateContext.pushContext(ctxt);
                List<String> names = new ArrayList<>();
                // a page of GET /api/users, its limit above the number of users
                ctxt.db.pssUsersAndGroups.processWithNoJoins(new UserFilter(), 1000, u -> names.add(u.getUsername()));
                // Comparing as sets checks who appears. The size check then catches duplicates:
                // there are four user-to-RFID pairs, so a result repeated per RFID id would give
                // more than two names.
                assertEquals(Set.of("alice", "bob"), Set.copyOf(names));
                assertEquals(2, names.size());
            }
        } finally {
            db.shutdown();
        }
    }

    /**
     * Saves preferences for three users and pages through them two at a time, as the replicator
     * does. The union of all pages must equal the set of ids that were saved.
     */
    @Test
    void replicationPagesReachEveryOfficersPreferences() throws Exception {
        emptyDatabase();
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);

        PssDatabase db = setup();
        try {
            assertTrue(db.createOrUpgradeSchema(db.getUpgradeRequirements(true, true)));
            Set<Long> saved = new HashSet<>();
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.REGULAR, false)) {
                db.hibernateContext.pushContext(ctxt);
                for (String name : new String[]{"alice", "bob", "carol"}) {
                    PssUserOrGroup user = new PssUserOrGroup(PssUserOrGroup.PssUserType.USER, Credentials.forAppUser(name), name);
                    ctxt.db.pssUsersAndGroups.save(user);
                    OfficerPreferences preferences = new OfficerPreferences(user, new HashMap<>(), Instant.now());
                    ctxt.db.officerPreferences.save(preferences);
                    saved.add(preferences.getId());
                }
                ctxt.commit();
            }
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.READ_ONLY, false)) {
                db.hibernateContext.pushContext(ctxt);
                // pages of two, as OfficerPreferencesReplicator sends them: a full page is followed
                // by the page after its highest id
                Set<Long> sent = new HashSet<>();
                // Trace: with ids 1, 2 and 3, the first page holds 1 and 2. It is full, so
                // sendFromId becomes 2 and the next page holds only 3. A short page ends the loop.
                // With exactly four rows, a third page would come back empty and end it.
                long sendFromId = 0;
                List<OfficerPreferences> page;
                do {
                    page = ctxt.db.officerPreferences.findForReplication(0, sendFromId, 2);
                    for (OfficerPreferences preferences : page) {
                        sent.add(preferences.getId());
                        // Math.max keeps the highest id seen, even if a page is not sorted by id.
                        sendFromId = Math.max(sendFromId, preferences.getId());
                    }
                } while (page.size() == 2);
                assertEquals(saved, sent);
            }
        } finally {
            db.shutdown();
        }
    }

    /**
     * Inserts with raw SQL an incident deleted in 2000 that has two uploaded attachments. It then
     * asks for the next batch while excluding attachment 1.
     */
    @Test
    void attachmentCleanupSkipsTheFilesItCouldNotDelete() throws Exception {
        emptyDatabase();
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);

        PssDatabase db = setup();
        try {
            assertTrue(db.createOrUpgradeSchema(db.getUpgradeRequirements(true, true)));
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.REGULAR, false)) {
                db.hibernateContext.pushContext(ctxt);
                ctxt.db.pssUsersAndGroups.save(new PssUserOrGroup(PssUserOrGroup.PssUserType.USER, Credentials.forAppUser("alice"), "alice"));
                ctxt.commit();
            }
            // an incident deleted long ago, with two attachments in a file space
            execute("insert into basestation (id, version, basestation_type, connected, display_name, is_local, random_id, serial_number, software_version, uuid, wrong_uuid)"
                            + " values (1, 0, 0, false, 'local', true, 1, '1', '1', '1', false)",
                    "insert into incident (id, version, control_state, restricted, signature, sync_state, basestation_id, owner_id, deletion_time_stamp)"
                            + " select 1, 0, 0, false, 'INC', 0, 1, id, '2000-01-01' from pss_user where username = 'alice'",
                    "insert into file_container (id, version, https, name, type) values (1, 0, false, 'local', 0)",
                    "insert into file_space (id, version, active, category, cluster_size, evacuate, max_bytes, path, random_id, read_only, upgrade_required, file_container_id)"
                            + " values (1, 0, true, 0, 0, false, 0, '/files', 1, false, false, 1)",
                    "insert into attached_file (id, version, identifier, original_file_name, uploaded, file_space_id) values (1, 0, 'a', 'a.txt', true, 1), (2, 0, 'b', 'b.txt', true, 1)",
                    "insert into incident_attached_file (incident_id, attached_file_id, idx) values (1, 1, 0), (1, 2, 1)");
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.READ_ONLY, false)) {
                db.hibernateContext.pushContext(ctxt);
                // the next batch, of one, after the first file failed to delete (LogicImpl.cleanupUnusedAttachments)
                List<AttachedFile> batch = ctxt.db.attachedFiles.findFilesAttachedToOldDeletedIncidents(1, new DeletionPolicy(), new Date(), List.of(1L));
                // Exactly attachment 2 must come back: the excluded id is left out, and the batch
                // of one is filled by the next eligible file instead of coming back empty.
                assertEquals(List.of(2L), batch.stream().map(AttachedFile::getId).toList());
            }
        } finally {
            db.shutdown();
        }
    }

    /**
     * Saves one redaction project with two renders and lists projects with a limit above their
     * count. A single result shows that the renders do not repeat the project in the listing.
     */
    @Test
    void listsARedactionProjectWithTwoRendersOnce() throws Exception {
        emptyDatabase();
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);

        PssDatabase db = setup();
        try {
            assertTrue(db.createOrUpgradeSchema(db.getUpgradeRequirements(true, true)));
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.REGULAR, false)) {
                db.hibernateContext.pushContext(ctxt);
                PssUserOrGroup owner = new PssUserOrGroup(PssUserOrGroup.PssUserType.USER, Credentials.forAppUser("alice"), "alice");
                ctxt.db.pssUsersAndGroups.save(owner);
                // Each entity is saved after the ones it refers to: the owner, then the device and
                // site, then the incident with its clip, then the project, and last the renders.
                Device device = new Device("device", 1);
                device.setShortId("device");
                device.setPreAssignAssignmentMode(DeviceAssignmentMode.SINGLE);
                ctxt.db.devices.save(device);
                Basestation site = new Basestation(1, "site", true, false, "site");
                ctxt.db.basestation.save(site);
                Incident incident = new Incident("incident", owner, null);
                incident.setBasestation(site);
                IncidentVideoClip clip = new IncidentVideoClip(device, new Date(0), new Date(1000), List.of(), 0, 0);
                incident.addClip(clip);
                ctxt.db.incidents.save(incident);
                RedactionProject project = new RedactionProject("video", "project", "group", incident, clip, ProjectStatus.REDACTED,
                        owner, new Date(), "key");
                ctxt.db.redactionProjects.save(project);
                // Both renders share the project and the clip and differ only in their export
                // names, so a listing that repeated the project per render would return two
                // entries.
                for (String export : new String[]{"first", "second"}) {
                    ctxt.db.redactionProjectRenders.save(new RedactionProjectRender(project, export, export, clip, new Date()));
                }
                ctxt.commit();
            }
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.READ_ONLY, false)) {
                db.hibernateContext.pushContext(ctxt);
                // a page of the redaction projects, its limit above their number
                assertEquals(1, ctxt.db.redactionProjects.find(new RedactionProjectFilter(), 1000).size());
            }
        } finally {
            db.shutdown();
        }
    }

    /**
     * Records a removal for a video file, then changes the file's recording identifier in a later
     * transaction. The removal must still report the identifier it was created with.
     */
    @Test
    void aRemovalFromAnIncidentKeepsTheRecordingItWasMadeFrom() throws Exception {
        emptyDatabase();
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);

        PssDatabase db = setup();
        try {
            assertTrue(db.createOrUpgradeSchema(db.getUpgradeRequirements(true, true)));
            // The identifier is fixed before the first transaction so the last assertion has
            // something to compare against.
            UUID recording = UUID.randomUUID();
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.REGULAR, false)) {
                db.hibernateContext.pushContext(ctxt);
                Device device = new Device("device", 1);
                device.setShortId("device");
                device.setPreAssignAssignmentMode(DeviceAssignmentMode.SINGLE);
                ctxt.db.devices.save(device);
                VideoFile video = new VideoFile(device, "clip_1.mp4", "clip.mp4", new Date(0), new Date(3000), null, false, recording, 0, 0, null);
                ctxt.db.videoFiles.save(video);
                ctxt.db.incidentVideoFileRemovals.save(new IncidentVideoFileRemoval(video, new Date()));
                ctxt.commit();
            }
            // the file's recording identifier changes after the removal was recorded
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.REGULAR, false)) {
                db.hibernateContext.pushContext(ctxt);
                // This is the only video file. The changed identifier reaches the database through
                // commit on the managed entity, with no further save call.
                ctxt.db.videoFiles.findAll().get(0).setRecordingIdentifier(UUID.randomUUID());
                ctxt.commit();
            }
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.READ_ONLY, false)) {
                db.hibernateContext.pushContext(ctxt);
                assertEquals(recording, ctxt.db.incidentVideoFileRemovals.findAll().get(0).getRecordingIdentifier());
            }
        } finally {
            db.shutdown();
        }
    }

    /**
     * Resets version numbering and hides the version sequence by renaming it, so the first save
     * fails. After the name is restored, the next save must take its version from the sequence.
     */
    @Test
    void versionNumbersComeFromTheSequenceAfterAFailedFirstQuery() throws Exception {
        emptyDatabase();
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);

        PssDatabase db = setup();
        try {
            assertTrue(db.createOrUpgradeSchema(db.getUpgradeRequirements(true, true)));
            // The reset comes after schema creation, so the failing save below is the first to
            // query the sequence.
            ReplicatableVersionNumber.unitTest_reset();
            // the first query of the version sequence fails while the sequence is out of reach
            execute("alter sequence replicate_version_sequence rename to sequence_away");
            // Any Throwable is accepted, because the test does not depend on which kind of failure
            // the missing sequence causes.
            assertThrows(Throwable.class, () -> saveUser(db, "alice"));
            execute("alter sequence sequence_away rename to replicate_version_sequence");

            // bob's save must succeed and get 5000 from the restored sequence, which shows that
            // the earlier failure did not leave numbering stuck.
            assertEquals(5000L, saveUser(db, "bob").getVersion());
        } finally {
            db.shutdown();
        }
    }

    /**
     * Saves and commits one user in its own REGULAR context, and returns the entity so the caller
     * can read its version. An exception from save or commit propagates once the context has
     * closed.
     */
    private static PssUserOrGroup saveUser(PssDatabase db, String name) {
        try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.REGULAR, false)) {
            db.hibernateContext.pushContext(ctxt);
            PssUserOrGroup user = new PssUserOrGroup(PssUserOrGroup.PssUserType.USER, Credentials.forAppUser(name), name);
            ctxt.db.pssUsersAndGroups.save(user);
            ctxt.commit();
            return user;
        }
    }

    /**
     * The DDL has a column check and a table check. Only the second generated statement is
     * asserted: the primary key as a separate alter table, named t_pkey and qualified with the
     * given schema.
     */
    @Test
    void aSchemaWithCheckConstraintsIsParsed() throws Exception {
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);
        List<String> ddl = SchemaParser.createSchema("create table t (id int4 not null check (id >= 0), state int4,"
                + " primary key (id), check (state in (0, 1)))", "public").getDdl();
        assertEquals("alter table public.t add constraint t_pkey primary key (id)", ddl.get(1));
    }

    /**
     * The brackets matter. With a=5, b=3 and c=2, a - (b - c) is 4 and the filter holds, while a -
     * b - c is 0 and it does not.
     */
    @Test
    void anIndexFilterKeepsTheBracketsOfARightOperand() throws Exception {
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);
        assertEquals("a - (b - c) > 0", WhereClauseNormalizer.normalizeWhereClause("a - (b - c) > 0"));
    }

    /**
     * Saves an incident whose tag list holds only "keep". It then runs the tag-list auto-delete
     * finder under a policy that restricts "other" alone; the incident must not be selected.
     */
    @Test
    void aTagListCategoryPolicyKeepsAnIncidentWhoseTagsHaveNoRestriction() throws Exception {
        emptyDatabase();
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);

        PssDatabase db = setup();
        try {
            assertTrue(db.createOrUpgradeSchema(db.getUpgradeRequirements(true, true)));
            CustomTagListField field = new CustomTagListField(CustomField.CustomFieldFieldType.USER_DEFINED, CustomField.CustomFieldPurpose.INCIDENT,
                    "Tags", 0, null, 0, 0, 0, CustomField.FieldColumnWidth.MEDIUM, null);
            // The field allows two values; only "other" is given a restriction below, so "keep"
            // has none.
            field.setListConfig(List.of(new CustomFieldValueConfig("keep", "keep", false), new CustomFieldValueConfig("other", "other", false)));
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.REGULAR, false)) {
                db.hibernateContext.pushContext(ctxt);
                PssUserOrGroup owner = new PssUserOrGroup(PssUserOrGroup.PssUserType.USER, Credentials.forAppUser("alice"), "alice");
                ctxt.db.pssUsersAndGroups.save(owner);
                Basestation site = new Basestation(1, "site", true, false, "site");
                ctxt.db.basestation.save(site);
                ctxt.db.customFields.save(field);
                Incident incident = new Incident("incident", owner, null);
                incident.setBasestation(site);
                incident.setCreationTimeStamp(new Date());
                // The tag list is stored as JSON array text holding one tag.
                incident.getProperties().put(field, Variant.text("[\"keep\"]"));
                ctxt.db.incidents.save(incident);
                ctxt.commit();
            }
            // The mock answers only findField("Tags", true) with the saved field; any other call
            // gets Mockito's default of null.
            CustomFieldSet fieldSet = mock(CustomFieldSet.class);
            when(fieldSet.findField("Tags", true)).thenReturn(field);
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.READ_ONLY, false)) {
                db.hibernateContext.pushContext(ctxt);
                // a new incident tagged "keep", under a policy that restricts "other" only, with no default
                FindDeleteParams params = new FindDeleteParams(ctxt, fieldSet, 100, null, false, 0, List.of());
                // An empty result means the incident is kept. The null final argument is the
                // missing default restriction.
                assertEquals(List.of(), new AutoDeleteIncidentsByCategoryTaglist(UiBundle.getAccessor(null)).findIncidentsForDeletion(params, field,
                        Map.of("other", IncidentDeleteRestriction.DEFAULT_CATEGORY_RESTRICTION), null));
            }
        } finally {
            db.shutdown();
        }
    }

    /**
     * Each call builds a new instance from the environment settings, and the caller must shut it
     * down.
     */
    private static PssDatabase setup() {
        return PssDatabase.setup(HOST, PORT, NAME, USER, PASSWORD, null, false, 5, 300);
    }

    /**
     * Drops the public schema with everything in it and recreates it empty, so a test starts with
     * no tables or sequences. The drop needs the configured user to own the schema.
     */
    private static void emptyDatabase() throws Exception {
        execute("drop schema public cascade", "create schema public");
    }

    /**
     * Opens a new JDBC connection outside Hibernate and runs the statements in order. JDBC
     * auto-commit is on by default, so each statement commits by itself. A failing statement
     * throws, leaving earlier ones committed and later ones unrun.
     */
    private static void execute(String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + NAME, USER, PASSWORD);
                Statement s = c.createStatement()) {
            for (String statement : sql) {
                s.execute(statement);
            }
        }
    }

    private static String env(String name, String defaultValue) {
        return System.getenv().getOrDefault(name, defaultValue);
    }
}
