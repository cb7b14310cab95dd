/*
 * Decides whether a schema upgrade may proceed by checking for software assurance that covers this
 * build. It gathers licence records from the database and from .lic files in the app config
 * directory. Database rows are read with raw JDBC by column name, so older schemas can still be
 * read. The records are evaluated against machine info taken partly from the database. Upgrade is
 * allowed only if the granted software assurance end date is on or after the build's effective
 * date. The protected read methods isolate each SQL query.
 */
package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.licence.model.PssLicence;
import com.albenex.pss.licence.model.PssLicenceEnvelope;
import com.albenex.pss.licence.model.PssLicenceMachineInfo;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.hibernate.UpgradePermissionChecker;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

/**
 * Checks that the upgrade is permitted - false is returned unless a valid SWA
 * licence covering this build can be found.
 */
public class UpgradeLicenceChecker implements UpgradePermissionChecker {

    /**
     * Used only to render the boolean test in the basestation query.
     */
    private static final DaoSqlDialect DIALECT = new DaoSqlDialect();

    private static final String TABLE_NAME = "pss_licence_record";

    private static final Log LOG = Log.makeLog();

    /**
     * The no-argument constructor sets this to true.
     */
    private boolean skipInDevTree;

    public UpgradeLicenceChecker() {
        this(true);
    }

    public UpgradeLicenceChecker(boolean skipInDevTree) {
        this.skipInDevTree = skipInDevTree;
    }

    @Override
    public boolean checkIfUpgradeAllowed(Connection connection, Schema currentSchema) {
        // When skipping is on, a dev-tree run with a fake build date, or any JUnit run, returns
        // true without touching the database.
        if (skipInDevTree && (
                (OsUtil.RUNNING_IN_DEV_TREE && Version.hasFakeBuildDate())
                || OsUtil.RUNNING_IN_JUNIT)) {
            LOG.info("Skipping SWA check: running in dev tree");
            return true;
        }
        if (PlatformInfo.isManagedPlatform()) {
            LOG.info("Skipping SWA check: running in managed platform");
            return true;
        }

        LicenceEvaluator evaluator = new LicenceEvaluatorImpl(null);

        // The machine info fields are read directly from the database, since the schema
        // may still be an older one:

        PssLicenceMachineInfo machineInfo = evaluator.getMachineInfo(null 
                );
        // Overwrites basestationId and publicWebAddress only when the needed tables and columns
        // exist; otherwise the evaluator's values remain.
        fillInMachineInfoFields(connection, currentSchema, machineInfo);

        // Temporarily use the database's local basestation id during evaluation:
        String oldBasestationUuid = Basestation.LOCAL.getUuid();
        // Basestation.LOCAL is process-wide static state; the finally block restores the previous
        // uuid even if reading or evaluation throws.
        Basestation.LOCAL.setUuid(machineInfo.basestationId);

        LicenceEvaluator.EvaluationResult evaluationResult;
        try {
            ArrayList<PssLicenceRecord> licenceRecords = new ArrayList<>();
            // Database rows are collected first, so a config-dir file whose licence id matches a
            // database row is skipped as a duplicate.
            this.findAllLicenceRecordsInDatabase(connection, currentSchema, licenceRecords);

            this.findLicencesInConfigDir(licenceRecords);
            // Drops deleted and expired records before evaluation.
            licenceRecords.removeIf(x -> x.getDeletionDate() != null || x.isExpired());

            evaluationResult = evaluator.evaluateLicences(licenceRecords, machineInfo, true /* forImport */);
        } finally {
            Basestation.LOCAL.setUuid(oldBasestationUuid);
        }
        // This is null when no surviving licence grants software assurance, which leads to refusal
        // below.
        Date swaEndDate = evaluationResult.getGrantedFeatures().softwareAssuranceEndDate;

        LOG.info("Licenced swa end date is %s; required date is %s", 
                swaEndDate,
                Version.getSoftwareAssuranceEffectiveBuildDate()
                );
        // For example, an end date equal to the effective build date passes, while one a day
        // earlier fails.
        if (swaEndDate != null && DateUtil.isOnOrAfter(swaEndDate, Version.getSoftwareAssuranceEffectiveBuildDate())) {
            LOG.info("Software assurance licence is good - proceeding with upgrade");
            return true;
        }

        LOG.info("No valid software assurance licence - upgrade is cancelled");
        // The two counts are exact complements: a licence counts as valid when it is valid or in
        // its grace period and is not expired, and as invalid otherwise.
        LOG.info("Valid licences: %s; invalid %s",
                evaluationResult.getLicences().stream().filter(x -> (x.valid || x.inInvalidGracePeriod) && !x.expired).count(),
                evaluationResult.getLicences().stream().filter(x -> (!x.valid && !x.inInvalidGracePeriod) || x.expired).count()
        );

        LOG.info("Machine info: %s", MetadataGsonBuilder.getIncidentMetadataExportGson().toJson(machineInfo));
        try {
            // Finding the config directory can throw; the error is only logged and the method
            // still returns false.
            LOG.info("If you have a valid licence file, place it in %s", OsUtil.getAppConfigDir());
        } catch (FileNotFoundException e) {
            LOG.error(e, "Error determining app config folder");
        }

        return false;
    }

    /**
     * Each read method opens a ResultSet on the caller's statement, and the caller closes both
     * with try-with-resources.
     */
    protected ResultSet readLicenceRecords(Statement stmt) throws SQLException {
        return stmt.executeQuery(String.format("select * from %s", TABLE_NAME));
    }

    protected ResultSet readBasestationRecords(Statement stmt) throws SQLException {
        return stmt.executeQuery(String.format("select uuid from basestation where is_local " + DIALECT.isTrue()));
    }

    protected ResultSet readSettingsRecords(Statement stmt) throws SQLException {
        return stmt.executeQuery(String.format("select server_public_host, server_public_port, server_public_ssl from settings"));
    }

    protected ResultSet readWebServerConfigSettingsRecords(Statement stmt) throws SQLException {
        return stmt.executeQuery(String.format("select web_server_config from settings"));
    }

    /**
     * Appends to records and never throws. A missing table adds nothing, a failing row is logged
     * and skipped, and a failing query keeps the rows already added.
     */
    private void findAllLicenceRecordsInDatabase(Connection connection, Schema currentSchema, Collection<PssLicenceRecord> records) {
        // Rows are parsed by column name, so tables of older schema versions can be read
        Table t = currentSchema.getTables().get(TABLE_NAME);

        if (t == null) {
            LOG.error("Database has no %s table - too old", TABLE_NAME);
            return;
        }

        try (
                Statement stmt = connection.createStatement();
                ResultSet rs = readLicenceRecords(stmt);
                ) {
            while (rs.next()) {
                try {
                    PssLicenceRecord r = createLicenceRecordFromResultSet(rs);
                    records.add(r);
                } catch (Throwable x) {
                    LOG.error(x, "Failed to parse licence row");
                }
            }
        } catch (Throwable x) {
            LOG.error(x, "Failed to read database licence records");
        }
    }

    /**
     * Each .lic file is parsed as a JSON envelope and verified; any parse or verification failure
     * is logged and only that file is ignored.
     */
    private void findLicencesInConfigDir(ArrayList<PssLicenceRecord> records) {
        LicenceEvaluator validator = new LicenceEvaluatorImpl(null);

        try {
            for (File licenceFile : IoUtil.listDir(OsUtil.getAppConfigDir(), (dir, name) -> name.endsWith(".lic"))) {
                try {
                    String licenceEnvelope = IoUtil.readUtf8File(licenceFile);
                    PssLicenceEnvelope le = MetadataGsonBuilder.createSimpleGson().fromJson(licenceEnvelope, PssLicenceEnvelope.class);
                    PssLicence l = validator.verifyLicenseEnvelope(le);


                    // The comparison includes records added from earlier files, so a second file
                    // with the same licence id is also skipped.
                    if (records.stream().anyMatch(x -> StringUtil.areEqual(l.id, x.getLicenceId()))) {
                        LOG.info("Ignoring duplicate licence %s %s", l.id, licenceFile);
                    } else {
                        // A file-based record has no id, deletion date or expiry flag, so the
                        // removal filter in checkIfUpgradeAllowed keeps it.
                        PssLicenceRecord lr = new PssLicenceRecord();
                        lr.setLicenceId(l.id);
                        lr.setLicenceEnvelope(licenceEnvelope);
                        lr.setImportDate(DateUtil.getNow());
                        lr.setCustomerName("");
                        lr.setValidity(PssLicenceRecord.LicenceValidityState.VALID);
                        // Runs after the setters above, so it sees the finished record.
                        LicenceEvaluatorImpl.updateLicenseRowHash(lr);
                        records.add(lr);
                        LOG.info("Using licence %s for software assurance check", licenceFile);
                    }
                } catch (Throwable t) {
                    LOG.error(t, "Ignoring licence %s", licenceFile);
                }
            }
        } catch (Throwable t) {
            LOG.error(t, "Error checking app config dir for licences");
        }
    }

    /**
     * Columns are matched by name, so column order does not matter. A column that is absent leaves
     * its field at the default, and an unknown column is logged and ignored.
     */
    private PssLicenceRecord createLicenceRecordFromResultSet(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        // Timestamps are read with a UTC calendar, so stored values are interpreted as UTC.
        Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        PssLicenceRecord r = new PssLicenceRecord();

        for (int i = 1; i <= meta.getColumnCount(); i++) {
            switch (meta.getColumnName(i)) {
            case "id":
                r.setId(rs.getLong(i));
                break;
            case "version":
                r.setVersion(rs.getLong(i));
                break;
            case "licence_id":
                r.setLicenceId(rs.getString(i));
                break;
            case "licence_envelope":
                r.setLicenceEnvelope(rs.getString(i));
                break;
            case "customer_name":
                r.setCustomerName(rs.getString(i));
                break;
            case "import_date":
                r.setImportDate(rs.getTimestamp(i, utcCalendar));
                break;
            case "validity":
                // Validity is stored as the ordinal of LicenceValidityState; an out-of-range value
                // throws, and the caller logs the failure and skips the row.
                r.setValidity(PssLicenceRecord.LicenceValidityState.values()[rs.getInt(i)]);
                break;
            case "invalid_date":
                r.setInvalidDate(rs.getTimestamp(i, utcCalendar));
                break;
            case "expired":
                r.setExpired(rs.getBoolean(i));
                break;
            case "expiry_date":
                r.setExpiryDate(rs.getTimestamp(i, utcCalendar));
                break;
            case "deletion_date":
                r.setDeletionDate(rs.getTimestamp(i, utcCalendar));
                break;
            case "row_hash":
                r.setRowHash(rs.getString(i));
                break;
            case "from_cvm":
                r.setFromCvm(rs.getBoolean(i));
                break;
            case "cvm_validation_info":
                r.setCvmValidationInfo(rs.getString(i));
                break;
            default:
                LOG.error("Did not understand column %s", meta.getColumnName(i));
            }
        }

        return r;
    }

    /**
     * Fill these fields in without requiring the later yet known schema columns
     *
     * @param connection JDBC connection to database
     * @param schema current schema, read to determine if we should look for newer columns
     * @param machineInfo partially-filled info object (we should leave out fields we don't need)
     */
    public void fillInMachineInfoFields(
            Connection connection,
            Schema schema,
            PssLicenceMachineInfo machineInfo) {

        try {
            Table basestationTable = schema.getTables().get("basestation");
            // The query runs only if the table has both columns it uses; otherwise basestationId
            // is left as it was.
            if (basestationTable != null && basestationTable.findColumn("uuid") != null && basestationTable.findColumn("is_local") != null) {
                try (
                        Statement stmt = connection.createStatement();
                        ResultSet rs = readBasestationRecords(stmt);
                        ) {
                    // Only the first local row is used.
                    if (rs.next()) {
                        machineInfo.basestationId = rs.getString(1);
                    }
                }
            }
        } catch (Throwable t) {
            LOG.error(t, "Failed to read basestation id");
        }

        try {

            Table settingsTable = schema.getTables().get("settings");
            // When all three older columns exist they take precedence; otherwise the
            // web_server_config JSON column is tried, and if neither exists publicWebAddress is
            // left unchanged.
            if (settingsTable != null && settingsTable.findColumn("server_public_ssl") != null && settingsTable.findColumn("server_public_host") != null && settingsTable.findColumn("server_public_port") != null) {
                // old approach
                try (
                        Statement stmt = connection.createStatement();
                        ResultSet rs = readSettingsRecords(stmt);
                        ) {
                    if (rs.next()) {
                        // Columns 1 to 3 are host, port and SSL flag, in the order the settings
                        // query selects them.
                        machineInfo.publicWebAddress = WebServerConfig.getWebUri(rs.getString(1), rs.getInt(2), rs.getBoolean(3));
                    }
                }
            } else if (settingsTable != null && settingsTable.findColumn("web_server_config") != null) {
                // new approach
                try (
                        Statement stmt = connection.createStatement();
                        ResultSet rs = readWebServerConfigSettingsRecords(stmt);
                        ) {
                    if (rs.next()) {
                        WebServerConfig webServerConfig = MetadataGsonBuilder.createSimpleGson().fromJson(rs.getString("web_server_config"), WebServerConfig.class);
                        // An empty Optional becomes null.
                        machineInfo.publicWebAddress = webServerConfig.getWebPublicUri().orElse(null);
                    }
                }
            }
        } catch (Throwable t) {
            LOG.error(t, "Failed to read basestation id");
        }
    }
}
