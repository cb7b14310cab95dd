package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.BaseDAO;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.ChargeEntry_;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.reports.battery.LimitedBatteryCapacityReport;
import com.albenex.pss.util.DateUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

/**
 * DAO for the charge_log table; mixes criteria queries with native SQL where a set-based insert or
 * delete is needed.
 */
public class ChargeEntryDao extends DAO<ChargeEntry> {
    private static final int CHARGE_ENTRY_COLUMN_COUNT = 9;

    /**
     * Upper bound on entries per native insert, since each entry adds its own bind parameters to
     * one statement; larger lists are merged recursively in slices of this size.
     */
    public static final int MAX_CHARGE_ENTRIES_PER_SAVED_BATCH = 233;

    public ChargeEntryDao() {
        super(ChargeEntry.class);
    }

    /**
     * Finds all ChargeLogEntries whose version is greater than the given
     * startVersionNumber.
     *
     * @param startVersionNumber Start version number.
     * @param processor          Processor for received entries.
     */
    public void processAll(final long startVersionNumber, final QueryResultProcessor<ChargeEntry> processor) {
        final JpaCriteriaQuery<ChargeEntry> query = this.buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.greaterThan(root.get(ChargeEntry_.version), startVersionNumber));
        });

        processResultsWithNoJoinsByCriteria(query, processor);
    }

    /**
     * Merge newEntries into the charge_log table, skipping entries whose
     * timestamp and device are already present.
     * <p>
     * Large lists are split into batches of at most MAX_CHARGE_ENTRIES_PER_SAVED_BATCH entries.
     *
     * @param newEntries Entries to add
     * @return Number of inserted entries
     */
    public int mergeEntries(final List<ChargeEntry> newEntries) {
        if (newEntries == null || newEntries.isEmpty()) {
            return 0;
        }

        // Too many places in the sql string, need to split into chunks
        if (newEntries.size() > MAX_CHARGE_ENTRIES_PER_SAVED_BATCH) {
            // Sum of rows inserted across all slices, so the caller sees one total as if the list
            // had been merged at once.
            int count = 0;
            int startPos = 0;
            while (startPos < newEntries.size()) {
                // Last slice may be short, e.g. 500 entries give slices of 233, 233 and 34.
                final int endPos = Math.min(newEntries.size(), startPos + MAX_CHARGE_ENTRIES_PER_SAVED_BATCH);
                // Sublist is copied so each recursive call gets an independent list of at most the
                // batch size and never re-enters this splitting branch.
                count += mergeEntries(new ArrayList<>(newEntries.subList(startPos, endPos)));
                startPos = endPos;
            }
            return count;
        }

        // Flush pending changes before running the native insert.
        getSession(true).flush();

        // Column metadata comes from the first entry only, so all entries are assumed to map to
        // the same persister.
        final AbstractEntityPersister ep = getEntityPersister(newEntries.get(0));
        final SessionImplementor session = (SessionImplementor) getSession(true);
        final BaseDAO.QueryParamList paramList = new BaseDAO.QueryParamList();

        final String valueSql = makeValueSql(ep, session, newEntries, paramList);
        final String columnNames = makeColumnNameList(ep);

        // One statement inserts only the value rows whose (log_timestamp, device_id) pair is
        // absent, so repeats already in the table are skipped and not counted in the return value;
        // the column list is reused for the insert target and the derived table alias so positions
        // line up.
        final String sql = "insert into charge_log ( " + columnNames + ") " +
                "select v.* from " + valueSql + "as v (" + columnNames + ") " +
                "where not exists (select * from charge_log cl " +
                "where cl.log_timestamp = v.log_timestamp and cl.device_id = v.device_id )";

        // Returns the database's row count, which can be lower than the list size when rows
        // already existed.
        return createSQLQuery(sql, paramList).executeUpdate();
    }

    /**
     * Deletes all charge entries older than given number of days.
     *
     * @param keepForDays Number of days to keep.
     */
    public void cleanupExpiredEntries(final int keepForDays) {
        final String sql = "delete from charge_log"
                + " where log_timestamp < :expiredTime";
        final SQLQuery<?> query = createSQLQuery(sql);

        // Cut-off is keepForDays before now in the server's default zone and locale; rows strictly
        // older are removed.
        query.setParameter("expiredTime", DateUtil.nDaysBefore(DateUtil.getNow(), keepForDays, TimeZone.getDefault(), Locale.getDefault()), StandardBasicTypes.TIMESTAMP);
        query.executeUpdate();
    }

    /**
     * Executes a query that returns charge entries which reflect the criteria for
     * possible episodes of High Self Discharge.
     * <p>
     * The results are ordered by device and log timestamp.
     */
    public void highSelfDischargeReport(final LocalDate startDate, final LocalDate endDate,
                                        final int minDischargeVoltage, final int timeDischargeLimit,
                                        final int minDroopVoltage, final int timeDroopLimit, final QueryResultProcessor<ChargeEntry> processor) {

        // Both time limits and voltages are compared with strict less-than, so a value equal to a
        // limit does not qualify.
        final JpaCriteriaQuery<ChargeEntry> query = this.buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {

            // Only consider charges that are done
            predicates.add(builder.equal(root.get(ChargeEntry_.chargerState), "done"));
            // Only consider charges that are in the report period
            predicates.add(builder.greaterThanOrEqualTo(root.get(ChargeEntry_.logTimestamp),
                    DateUtil.fromServerLocalDate(startDate)));
            // Upper bound is the start of the day after endDate, so the whole of endDate is
            // included; an entry stamped exactly at that next midnight is also included because
            // the comparison is inclusive.
            predicates.add(builder.lessThanOrEqualTo(root.get(ChargeEntry_.logTimestamp),
                    DateUtil.fromServerLocalDate(endDate.plusDays(1))));
            // Only entries with a known time since fully charged
            predicates.add(builder.greaterThanOrEqualTo(root.get(ChargeEntry_.timeSinceFullyCharged), 0L));

            // Battery below the discharge voltage within the discharge time limit,
            // or below the droop voltage within the droop time limit
            predicates.add(
                    builder.or(
                            builder.and(
                                    builder.lessThan(root.get(ChargeEntry_.battery),minDischargeVoltage),
                                    builder.lessThan(root.get(ChargeEntry_.timeSinceFullyCharged), (long) timeDischargeLimit)),
                            builder.and(
                                    builder.lessThan(root.get(ChargeEntry_.battery),minDroopVoltage),
                                    builder.lessThan(root.get(ChargeEntry_.timeSinceFullyCharged), (long) timeDroopLimit))
                    )
            );

            // Order by device and log time.
            criteriaQuery.orderBy(
                    builder.asc(root.get(ChargeEntry_.device)),
                    builder.asc(root.get(ChargeEntry_.logTimestamp)));

        });

        processResultsWithNoJoinsByCriteria(query, processor);

    }


    /**
     * Adds to the report the charge entries of the report's device logged after the
     * last 'done' entry within reportTimeLimit seconds before the report start time,
     * up to the start time.
     *
     * @param report The report being interrogated
     * @param reportTimeLimit Limit for events from report.
     */
    public void getLimitedBatteryCapacityReportEvents(final LimitedBatteryCapacityReport report, final int reportTimeLimit) {
        // If no 'done' entry lies within reportTimeLimit seconds before the start time, the
        // subquery yields nothing and the comparison matches no rows, so no entries are added.
        final String sql =
                "select charge_log.* " +
                        "from charge_log " +

                        // These predicates filter the log for the device's entries up to the start time.
                        "where device_id = :device " +
                        "and log_timestamp <= :timestamp " +

                        // Only entries after the latest 'done' entry that lies within the time limit
                        // before the start time.
                        "and log_timestamp >   (select log_timestamp " +
                        "from charge_log " +
                        "where log_timestamp <= :timestamp " +
                        "     and " + D.addSeconds("log_timestamp", reportTimeLimit) + " >= :timestamp " +
                        "     and charger_state = 'done' " +
                        "and device_id = :device " +
                        "order by log_timestamp desc " + D.limit("1") + "  ) " +
                        "order by log_timestamp ";

        final SQLQuery<ChargeEntry> query = createSQLQuery(sql, ChargeEntry.class);

        // Device id is read through the report's audit entry; a report without an affected device
        // cannot be queried.
        query.setParameter("device", report.getAuditEntry().getAffectedDevice().getId(), StandardBasicTypes.LONG);
        query.setParameter("timestamp", report.getStartTime(), StandardBasicTypes.TIMESTAMP);
        report.addEntries(query.list());
    }

    /**
     * Gets the latest charge entry before the given date for the given device
     *
     * @return the charge entry, or null if not found.
     */
    public ChargeEntry entryBeforeDate(final Device device, final Date timestamp, final boolean forButtonShutdownEvent) {
        final JpaCriteriaQuery<ChargeEntry> query = this.buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(ChargeEntry_.device), device));
            predicates.add(builder.lessThan(root.get(ChargeEntry_.logTimestamp), timestamp));

            if (forButtonShutdownEvent) {
                predicates.add(builder.equal(root.get(ChargeEntry_.shutdownReason), "button"));
            }

            criteriaQuery.orderBy(builder.desc(root.get(ChargeEntry_.logTimestamp)));
        });

        // Ordering newest first with a limit of 1 turns the unique lookup into "latest before
        // timestamp".
        return findUniqueByCriteria(query, 1);
    }
}
