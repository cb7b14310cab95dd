/*
 * Provides data access for user records. Single-user and list lookups either delegate to a
 * PssUserOrGroupDao with the type fixed to USER, or build criteria queries through the inherited
 * buildCriteriaQuery and addFindCriteria helpers. reassignResources moves or deletes shares with
 * native SQL and always moves live export jobs. Four native SQL reports stream rows to a
 * QueryResultProcessor through a forward-only scroll that a finally block closes, with row classes
 * turning null counts into zero. The user export report folds its many joined rows into one row
 * per user with a small stateful processor that has to be flushed after the last row.
 */
package com.albenex.pss.manager.db.dao;

import static org.hibernate.ScrollMode.FORWARD_ONLY;
import static org.hibernate.type.StandardBasicTypes.INTEGER;
import static org.hibernate.type.StandardBasicTypes.LONG;
import static org.hibernate.type.StandardBasicTypes.STRING;
import static org.hibernate.type.StandardBasicTypes.TIMESTAMP;

import com.albenex.pss.manager.db.dao.PssUserOrGroupDao.UserFilter;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserState;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserType;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.webserver.api.PssUserReassignResource;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.criteria.JoinType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.hibernate.ScrollableResults;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSetJoin;
import org.hibernate.query.criteria.JpaSubQuery;

/**
 * User-only view over the shared user-or-group tables. Calls reach the database either through
 * ugDao or through the query helpers inherited from PssUserOrGroupBaseDao.
 */
public class PssUserDao extends PssUserOrGroupBaseDao
{

    /**
     * Each PssUserDao creates its own delegate. Every delegating method below passes
     * PssUserType.USER, so groups are never returned from those paths.
     */
    private final PssUserOrGroupDao ugDao = new PssUserOrGroupDao();

    /**
     * The initialized flag is passed through unchanged, so its effect depends entirely on
     * PssUserOrGroupDao.getById.
     */
    public PssUserOrGroup getUserById( Long id,
                                       boolean initialized )
    {
        return ugDao.getById( id, PssUserOrGroup.PssUserType.USER, initialized );
    }

    /**
     * Get user matching username exactly.
     */
    public PssUserOrGroup findUserByNameInitialized( String username,
                                                     boolean includeDeleted )
    {
        return ugDao.findByNameInitialized( username, PssUserOrGroup.PssUserType.USER, includeDeleted );
    }

    /**
     * Same lookup as findUserByNameInitialized but through the plain findByName variant of the
     * delegate, with the type fixed to USER.
     */
    public PssUserOrGroup findUserByName( String username,
                                          boolean includeDeleted )
    {
        return ugDao.findByName( username, PssUserOrGroup.PssUserType.USER, includeDeleted );
    }

    /**
     * Delegates to findByNameLocked with the type fixed to USER. Any locking behaviour comes from
     * the delegate.
     */
    public PssUserOrGroup findUserByNameLocked( String username,
                                                boolean includeDeleted )
    {
        return ugDao.findByNameLocked( username, PssUserOrGroup.PssUserType.USER, includeDeleted );
    }

    /**
     * Find users matching any part of the username.
     */
    public List<PssUserOrGroup> findUserByNameLike( final String like )
    {
        return ugDao.findByNameLike( like, PssUserOrGroup.PssUserType.USER );
    }

    /**
     * Combines three role-based searches into one list. A null role list skips its search. user
     * must be non-null whenever notifySelfRoles or notifySupervisedRoles is given, because its
     * username or id is read for those searches.
     */
    public List<PssUserOrGroup> findAllUsersForNotifications( List<List<Long>> notifySelfRoles,
                                                              List<List<Long>> notifySupervisedRoles,
                                                              List<List<Long>> notifyAllRoles,
                                                              PssUserOrGroup user )
    {
        // The LinkedHashSet drops a user found by more than one search, as judged by the entity's
        // equals and hashCode. It keeps the order of first discovery: self matches first, then
        // supervised, then all.
        LinkedHashSet<PssUserOrGroup> users = new LinkedHashSet<>();
        if( notifySelfRoles != null ) 
        {
            // Self notifications limit the search to the triggering user's own username, still
            // subject to the role filter.
            users.addAll( findUsersByRoleForNotifications( notifySelfRoles, user.getUsername(), null ) );
        }
        if( notifySupervisedRoles != null ) 
        {
            // Supervised notifications match users that supervise the given user id, as expressed
            // by UserFilter.supervises.
            users.addAll( findUsersByRoleForNotifications( notifySupervisedRoles, null, user.getId() ) );
        }
        if( notifyAllRoles != null ) 
        {
            // With both username and supervisor left null, only the role, type, deleted and
            // disabled criteria apply.
            users.addAll( findUsersByRoleForNotifications( notifyAllRoles, null, null ) );
        }
        return new ArrayList<>( users );
    }

    /**
     * Returns enabled, non-deleted users matching the filter who have at least one usable
     * notification channel. Roles are fetched eagerly so callers can read them without another
     * query.
     */
    private List<PssUserOrGroup> findUsersByRoleForNotifications( List<List<Long>> roleIds, 
                                                                  String username, 
                                                                  Long supervisesUserId )
    {
        final UserFilter filter = new UserFilter().type( PssUserType.USER )
                                                  .includeDeleted( false )
                                                  .includeDisabled( false )
                                                  .username( username )
                                                  .roleIds( roleIds )
                                                  .supervises( supervisesUserId );

        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery(  ( builder, criteriaQuery, root, predicates ) ->
        {
            // The left fetch join loads roles in the same query. A user with no roles is still
            // returned, with an empty role collection.
            root.fetch( PssUserOrGroup_.roles, JoinType.LEFT );
            addFindCriteria( builder, criteriaQuery, root, predicates, filter );
            // A user qualifies only if email notification is on and email is not the empty string,
            // or mobile notification is on and mobile is not empty. Under SQL rules a null email
            // or mobile makes its comparison unknown, so that branch does not match.
            predicates.add( builder.or( builder.and( builder.isTrue( root.get( PssUserOrGroup_.emailNotification ) ),
                                                     builder.notEqual( root.get( PssUserOrGroup_.email ), "" ) ),
                                        builder.and( builder.isTrue( root.get( PssUserOrGroup_.mobileNotification ) ),
                                                     builder.notEqual( root.get( PssUserOrGroup_.mobile ), "" ) ) ) );
        } );            
        
        return findByCriteria( query );
    }

    /**
     * Find a single PSS user with matching username, fetching its associated collections.
     */
    public PssUserOrGroup find( String username,
                                List<List<Long>> roleIds,
                                String rfidId,
                                boolean includeDeleted,
                                boolean includeDisabled )
    {
        // Null username, rfid or role arguments are handed to UserFilter as is. How a null
        // criterion is treated is decided by the filter and by findAllWithJoins.
        UserFilter filter = new UserFilter().type( PssUserType.USER )
                                            .username( username )
                                            .includeDeleted( includeDeleted )
                                            .includeDisabled( includeDisabled )
                                            .rfid( rfidId )
                                            .roleIds( roleIds );

        List<PssUserOrGroup> users = ugDao.findAllWithJoins( filter );
        // Only the first result is kept, in whatever order findAllWithJoins returns. The method
        // returns null when nothing matches.
        if( !users.isEmpty() )
        {
            return users.get( 0 );
        }
        return null;
    }

    /**
     * Lists users of one silo without eager joins. maxResults goes straight to findWithNoJoins, so
     * the meaning of a null limit is decided there.
     */
    public List<PssUserOrGroup> findInSilo( final Silo silo,
                                            final boolean includeDeleted,
                                            Integer maxResults )
    {
        final UserFilter filter = new UserFilter().type( PssUserType.USER )
                                                  .includeDeleted( includeDeleted )
                                                  .silo( silo );

        return ugDao.findWithNoJoins( filter, maxResults );
    }

    /**
     * Transfer the shares and export jobs of this user to another user.
     */
    public PssUserReassignResource.UserResourceReassignResultAdto reassignResources( final PssUserOrGroup from,
                                                                                     final PssUserOrGroup to,
                                                                                     PssUserReassignResource.UserResourceReassignAdto.ShareOption shareOption )
    {
        // The counters are increased with += below, so each reported count adds up all statements
        // run for that share type.
        PssUserReassignResource.UserResourceReassignResultAdto result = new PssUserReassignResource.UserResourceReassignResultAdto();

        // Only share handling depends on shareOption. Export jobs are reassigned after this block
        // for every option, including options other than MOVE and DELETE.
        if( shareOption == PssUserReassignResource.UserResourceReassignAdto.ShareOption.MOVE )
        {
            // Moves a share to the target only where the target has no share on the same video
            // file or incident. This avoids creating a second share row for one entity under the
            // same user.
            result.videoSharesAffected  += reassignResource( "video_file_share", "user_id", "video_file_id", from.getId(), to.getId() );
            result.incidentSharesAffected += reassignResource( "incident_share", "user_id", "incident_id", from.getId(), to.getId() );
        }

        // After a MOVE, this delete removes the shares that could not move because the target
        // already had them. Example: from shares files 1 and 2 and to already shares 2. The update
        // moves 1 (count 1), the delete removes from's share on 2 (count 1), and
        // videoSharesAffected gains 2.
        if( shareOption == PssUserReassignResource.UserResourceReassignAdto.ShareOption.MOVE || shareOption == PssUserReassignResource.UserResourceReassignAdto.ShareOption.DELETE )
        {
            // delete all sharings for from
            result.videoSharesAffected += createSQLQuery( "delete from video_file_share where user_id = :uid" ).setParameter(
                    "uid", from.getId(), LONG ).executeUpdate();
            // Incident shares follow the same move-then-delete pattern as video shares, and for
            // DELETE they are simply removed.
            result.incidentSharesAffected += createSQLQuery( "delete from incident_share where user_id = :uid" ).setParameter(
                    "uid", from.getId(), LONG ).executeUpdate();
        }

        // for each export job whose owner is from and which has not been deleted, set the owner to to
        result.exportJobsAffected += createSQLQuery(
                "update export_job set owner_id = :touid where owner_id = :fromuid and job_deletion_time_stamp is null" )
                                            .setParameter( "touid", to.getId(), LONG )
                                            .setParameter( "fromuid", from.getId(), LONG )
                                            .executeUpdate();

        // Export jobs with a deletion timestamp stay with the original owner. Only live jobs are
        // handed to the target user, and their number is in exportJobsAffected.
        return result;
    }

    /**
     * Builds the UPDATE from identifiers passed in by the caller, with only the two user ids bound
     * as parameters. For video_file_share, user_id and video_file_id it becomes an update setting
     * user_id from :fromuid to :touid, skipping rows where another row x already has user_id =
     * :touid and the same video_file_id. The unqualified idColumnName inside the subquery resolves
     * to x.
     */
    private int reassignResource( final String tableName,
                                  final String idColumnName,
                                  final String entityColumnName,
                                  final Long fromId,
                                  final Long toId )
    {
        return createSQLQuery(
                "update " + tableName + " set " + idColumnName + " = :touid where " + idColumnName +
                " = :fromuid and not exists (" +
                "  select * from " + tableName + " x where " + idColumnName + " = :touid and x." + entityColumnName +
                " = " + tableName + "." +
                entityColumnName + ")" )
                .setParameter( "touid", toId, LONG )
                .setParameter( "fromuid", fromId, LONG )
                .executeUpdate();
    }

    /**
     * Walks every user through the delegate's processAll, feeding each entity to the processor.
     */
    public void processAllUsers( QueryResultProcessor<PssUserOrGroup> processor )
    {
        ugDao.processAll( PssUserType.USER, processor );
    }

    /**
     * Streams one row per username that has at least one DEVICE_ASSIGN audit event between
     * startDate and endDate, both bounds inclusive. Each row carries the user's display name,
     * lowest rfid id, assignment count and the number of RECORDER_USER_START events on videos the
     * user owns.
     */
    public void overviewUserMonitorReport( final Date startDate,
                                           Date endDate,
                                           final QueryResultProcessor<ScotRailOverviewUserMonitorRow> consumer )
    {
        // The right join to camera_assign decides which names appear. The name comes from
        // audit_user, so a name with no matching pss_user gives null user columns. The left join
        // to camera_record gives a null video_count when the user started no recordings, and
        // coalesce turns a missing rfid into ''.
        String sql = "select usr.username, usr.display_name, " +
                     "coalesce( (select min(rfid_id) from pss_user_rfid_id pur where pur.pss_user_id = usr.id), '') as rfid_id, " +
                     "camera_assign.assign_count, " +
                     "camera_record.video_count " +
                     "from pss_user usr " +
                     "right join ( " +
                     "select count(*) as assign_count, au.user_name as username " +
                     "from audit_log al " +
                     "left join audit_user au on au.id = al.affected_user_id " +
                     "where event_type = :device_assign " +
                     "and al.timestamp >= :startTime " +
                     "and al.timestamp <= :endTime " +
                     "group by au.user_name) camera_assign on usr.username = camera_assign.username " +
                     "left join ( " +
                     "select count(*) as video_count, " +
                     "usr.id as user_id " +
                     "from audit_log alt " +
                     "left join video_file vf on vf.urn = alt.affected_video_file_urn " +
                     "left join pss_user usr on vf.owner_id = usr.id " +
                     "where event_type = :recorder_start " +
                     "and alt.timestamp >= :startTime " +
                     "and alt.timestamp <= :endTime " +
                     "group by usr.id " +
                     ") camera_record on usr.id = camera_record.user_id " +
                     "order by usr.username ";

        SQLQuery<ScotRailOverviewUserMonitorRow> query = createSQLQuery( sql, ScotRailOverviewUserMonitorRow.class );
        query.setParameter( "startTime", startDate, TIMESTAMP );
        query.setParameter( "endTime", endDate, TIMESTAMP );
        // Event types are bound by enum ordinal, so these queries depend on the stored event_type
        // values matching the current order of AuditEntry.EventType.
        query.setParameter( "device_assign", AuditEntry.EventType.DEVICE_ASSIGN.ordinal(), INTEGER );
        query.setParameter( "recorder_start", AuditEntry.EventType.RECORDER_USER_START.ordinal(), INTEGER );

        // A forward-only scroll passes rows to the consumer one at a time instead of loading the
        // whole report into a list.
        ScrollableResults<ScotRailOverviewUserMonitorRow> results = query.scroll( FORWARD_ONLY );
        try
        {
            while( results.next() )
            {
                consumer.process( results.get() );
            }
        }
        finally
        {
            // Closing in finally releases the cursor even when the consumer throws part way
            // through.
            results.close();
        }
    }

    /**
     * A line in the overview user monitor report.
     */
    public static class ScotRailOverviewUserMonitorRow
    {
        /**
         * Fields are final and set once from the query columns, in select order.
         */
        public final String username;
        public final String displayName;
        public final String rfidSerial;
        public final int cameraAssignment;
        public final int cameraRecord;

        /**
         * The five parameters line up in order with the five select columns. Counts arrive as
         * Number because the database's numeric type for count(*) varies.
         */
        public ScotRailOverviewUserMonitorRow( final String username,
                                               final String displayName,
                                               final String rfidSerial,
                                               final Number cameraAssignment,
                                               final Number cameraRecord )
        {
            this.username = username;
            this.displayName = displayName;
            this.rfidSerial = rfidSerial;
            // A null assignment or recording count, for example a user with assignments but no
            // recordings, becomes 0.
            this.cameraAssignment = cameraAssignment == null ? 0 : cameraAssignment.intValue();
            this.cameraRecord = cameraRecord == null ? 0 : cameraRecord.intValue();
        }
    }

    /**
     * Reports, for each user, the number of days the user was assigned a device with and without recording, and the
     * number of days with a login. Deleted users without any assigned days are left out.
     */
    public void userSummaryReport( final LocalDate startDate,
                                   final LocalDate endDate,
                                   final String username,
                                   final QueryResultProcessor<UserSummaryReportRow> consumer )
    {
        // The innermost query gives one row per audit user name and dt value, counting recording
        // starts, assign or in-field events, and logins. The middle query counts those rows by
        // condition. Example: one dt with a DEVICE_ASSIGN and a RECORDER_USER_START, and another
        // dt with only a LOGIN, gives with recording 1, without recording 0 and with login 1.
        String sql = "select usr.id, usr.username, usr.display_name, usr.state, " +
                "totals.days_assigned_without_recording, totals.days_assigned_with_recording, totals.days_with_login " +
                "from pss_user usr " +
                "left join (" +
                "select daily_log.audit_user_name, " +
                "count(case when daily_log.in_field_count > 0 AND daily_log.recording_count = 0 then 1 else null end) as days_assigned_without_recording, " +
                "count(case when daily_log.in_field_count > 0 AND daily_log.recording_count > 0 then 1 else null end) as days_assigned_with_recording, " +
                "count(case when daily_log.login_count > 0 then 1 else null end) as days_with_login " +
                "from ( select audit_usr.user_name as audit_user_name, " +
                D.adjustedDateCast( "timestamp", startDate, endDate ) +
                " as dt, " +
                "count(case when event_type = :recorderStart then 1 else null end) as recording_count, " +
                "count(case when event_type = :deviceAssign or event_type = :inField then 1 else null end) as in_field_count, " +
                "count(case when event_type = :userLogin then 1 else null end) as login_count " +
                "from audit_log " +
                "inner join ( " +
                "select id, user_name from audit_user " +
                "where user_type in (:userTypes) ";
        // The username filter is added in two places, inside the audit_user subquery and on
        // pss_user, and both share the single :username parameter bound below.
        if( username != null )
        {
            sql += "and user_name = :username ";
        }
        // An event is credited to its affected user when there is one, otherwise to the acting
        // user. The time window is half-open: timestamp >= startTime and < endTime.
        sql += ") audit_usr " +
               "on audit_usr.id = case when affected_user_id is not null then affected_user_id else user_id end " +
               "where event_type in (:recorderStart, :userLogin, :deviceAssign, :inField) " +
               "and timestamp >= :startTime " +
               "and timestamp < :endTime " +
               "group by audit_usr.user_name, " + D.adjustedDateCast( "timestamp", startDate, endDate ) + ") daily_log " +
               "group by audit_user_name ) totals on (totals.audit_user_name = usr.username) " +
               "where not ( usr.state = :user_deleted and (totals.days_assigned_without_recording + totals.days_assigned_with_recording) = 0 ) " +
               "and usr.type = :userType ";
        // Repeats the username restriction on the outer pss_user rows, so only that user's row is
        // returned.
        if( username != null )
        {
            sql += " and usr.username = :username ";
        }
        sql += "order by usr.username ";

        // The deleted-user clause also drops deleted users with no audit rows at all. The null sum
        // makes the inner condition unknown, and so does its negation, so the row fails the WHERE.
        SQLQuery<UserSummaryReportRow> query = createSQLQuery( sql, UserSummaryReportRow.class );
        if( username != null )
        {
            query.setParameter( "username", username, STRING );
        }
        query.setParameter( "startTime", DateUtil.fromServerLocalDate( startDate ), TIMESTAMP );
        // The end bound is the day after endDate and the query compares with <, so the whole of
        // endDate is included. Passing equal startDate and endDate reports one day.
        query.setParameter( "endTime", DateUtil.fromServerLocalDate( endDate.plusDays( 1 ) ), TIMESTAMP );
        // Only audit users of the two PSS user types are counted, which keeps other audit user
        // types out of the totals.
        query.setParameterList( "userTypes", CollectionUtil.list( AuditUser.UserType.PSS_USER.ordinal(), AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH.ordinal() ), INTEGER );
        query.setParameter( "recorderStart", AuditEntry.EventType.RECORDER_USER_START.ordinal(), INTEGER );
        query.setParameter( "userLogin", AuditEntry.EventType.LOGIN.ordinal(), INTEGER );
        query.setParameter( "deviceAssign", AuditEntry.EventType.DEVICE_ASSIGN.ordinal(), INTEGER );
        query.setParameter( "inField", AuditEntry.EventType.RECORDER_IN_FIELD.ordinal(), INTEGER );
        // Deleted state and user type are also compared by ordinal, so the enum order must match
        // what the pss_user columns store.
        query.setParameter( "user_deleted", PssUserOrGroup.PssUserState.DELETED.ordinal(), INTEGER );
        query.setParameter( "userType", PssUserOrGroup.PssUserType.USER.ordinal(), INTEGER );

        // Rows arrive already sorted by username and are handed to the consumer in that order.
        ScrollableResults<UserSummaryReportRow> results = query.scroll( FORWARD_ONLY );
        try
        {
            while( results.next() )
            {
                consumer.process( results.get() );
            }
        }
        finally
        {
            results.close();
        }
    }

    /**
     * A row in the user summary report.
     */
    public static class UserSummaryReportRow
    {
        /**
         * One report line per pss_user that passed the filters, with day counts of 0 when the user
         * had no matching audit events.
         */
        public final long userId;
        public final String username;
        public final String displayName;
        /**
         * Stored as the enum constant's name rather than its ordinal, ready for display.
         */
        public final String state;
        public final int daysAssignedWithoutRecording;
        public final int daysAssignedWithRecording;
        public final int daysWithLogin;

        /**
         * Parameters follow the seven select columns in order. id and state must be non-null, as
         * they are dereferenced without a check.
         */
        public UserSummaryReportRow( final Number id,
                                     String username,
                                     String displayName,
                                     Number state,
                                     Number daysAssignedWithoutRecording,
                                     Number daysAssignedWithRecording,
                                     Number daysWithLogin )
        {
            this.userId = id.longValue();
            this.username = username;
            this.displayName = displayName;
            // The stored integer indexes PssUserState.values(). A value outside the enum's range
            // throws ArrayIndexOutOfBoundsException.
            this.state = PssUserOrGroup.PssUserState.values()[ state.intValue() ].toString();
            // Null day counts come from users with no totals row in the left join and are reported
            // as 0.
            this.daysAssignedWithoutRecording = daysAssignedWithoutRecording == null ? 0 : daysAssignedWithoutRecording.intValue();
            this.daysAssignedWithRecording = daysAssignedWithRecording == null ? 0 : daysAssignedWithRecording.intValue();
            this.daysWithLogin = daysWithLogin == null ? 0 : daysWithLogin.intValue();
        }
    }

    /**
     * Exports every USER record with its roles, rfid ids and BLE host MAC address, one consumer
     * call per user. The SQL yields one row per role and rfid combination, which
     * UserExportRowProcessor folds back together.
     */
    public void userExportReport( final QueryResultProcessor<UserExportReportRow> consumer )
    {
        // Sorting by username_lower first keeps all rows of one user adjacent, which the folding
        // processor depends on. A user with 2 roles and 2 rfid ids yields 4 rows here and one
        // exported row.
        String sql = "select pss_user.username_lower, " +
                     "pss_user.display_name, " +
                     "pss_user.state, " +
                     "pss_user_rfid_id.rfid_id, " +
                     "pss_role.name, " +
                     "coalesce( ubp.host_mac_address, '' ) from pss_user " +
                     "left join pss_user_roles on pss_user.id = pss_user_roles.pss_user_id " +
                     "left join pss_role on pss_user_roles.pss_role_id = pss_role.id " +
                     "left join pss_user_rfid_id on pss_user.id = pss_user_rfid_id.pss_user_id " +
                     "left join user_ble_profile ubp on pss_user.id = ubp.pss_user_id and ubp.type = :pairingType " +
                     "where pss_user.type = :userType " +
                     "order by pss_user.username_lower, pss_role.name, pss_user_rfid_id.rfid_id";

        // Each raw row maps onto ReportRow through its six-argument constructor, in select order.
        SQLQuery<ReportRow> query = createSQLQuery( sql, ReportRow.class );
        query.setParameter( "userType", PssUserOrGroup.PssUserType.USER.ordinal(), INTEGER );
        // Only BLE pairing profiles are joined, and coalesce turns a missing profile into an empty
        // MAC address.
        query.setParameter( "pairingType", UserPairingType.BLE.ordinal(), INTEGER );

        // The processor holds the user currently being assembled across calls to update.
        final UserExportRowProcessor rowProc = new UserExportRowProcessor( consumer );
        ScrollableResults<ReportRow> results = query.scroll( FORWARD_ONLY );
        try
        {
            while( results.next() )
            {
                rowProc.update( results.get() );
            }
        }
        finally
        {
            // flush emits the last user, which no following row would otherwise trigger. It runs
            // in finally, so the user being built is passed on even if scrolling fails.
            rowProc.flush();
            results.close();
        }

    }

    /**
     * One raw joined row before folding. rfidId and rolename are null when the user has no rfid or
     * no role, because of the left joins.
     */
    static class ReportRow
    {
        String username;
        String displayName;
        int state;
        String rfidId;
        String rolename;
        String hostMacAddress;

        /**
         * state is a primitive int, so the state column must not be null for this constructor.
         */
        public ReportRow( String username, String displayName, int state, String rfidId, String rolename, String hostMacAddress )
        {
            this.username = username;
            this.displayName = displayName;
            this.state = state;
            this.rfidId = rfidId;
            this.rolename = rolename;
            this.hostMacAddress = hostMacAddress;
        }
    }

    /**
     * One exported user with all of its distinct role names and rfid ids collected.
     */
    public static class UserExportReportRow
    {
        public String username;
        public String displayName;
        public PssUserState state;
        /**
         * Both lists start empty in the constructor and are filled only by UserExportRowProcessor,
         * keeping the order in which values first appear in the sorted rows.
         */
        public List<String> rfidIds;
        public List<String> rolenames;
        public String hostMacAddress;

        public UserExportReportRow( String username,
                                    String displayName,
                                    int state,
                                    String hostMacAddress )
        {
            this.username = username;
            this.displayName = displayName;
            // Converts the stored ordinal through PssUserState.values(). An out-of-range value
            // throws ArrayIndexOutOfBoundsException.
            this.state = PssUserState.values()[ state ];
            this.hostMacAddress = hostMacAddress;
            this.rolenames = new ArrayList<>();
            this.rfidIds = new ArrayList<>();
        }
    }

    /**
     * Folds consecutive ReportRow objects with the same username into one UserExportReportRow.
     * Correct output depends on the input being grouped by username.
     */
    private static class UserExportRowProcessor
    {
        QueryResultProcessor<UserExportReportRow> consumer;
        /**
         * Null until the first row. Afterwards it always holds the user whose rows are currently
         * being read.
         */
        UserExportReportRow currentRow = null;

        public UserExportRowProcessor( QueryResultProcessor<UserExportReportRow> consumer )
        {
            this.consumer = consumer;
        }

        /**
         * Starts a new output row whenever the username changes, after emitting the previous one.
         * Display name, state and MAC address are taken from the first row of each user only.
         */
        public void update( ReportRow row )
        {
            // flush does not clear currentRow. Each user is still emitted exactly once, because
            // the row is replaced right after flushing here and the final flush happens only once.
            if( currentRow == null || !row.username.equals( currentRow.username ) )
            {
                flush();
                currentRow = new UserExportReportRow( row.username, row.displayName, row.state, row.hostMacAddress );
            }
            // contains checks drop repeats caused by the role × rfid cross product. With roles A,
            // B and rfids 1, 2 the rows A1, A2, B1, B2 leave rolenames [A, B] and rfidIds [1, 2].
            if( row.rolename != null && !currentRow.rolenames.contains( row.rolename ) )
                currentRow.rolenames.add( row.rolename );
            if( row.rfidId != null && !currentRow.rfidIds.contains( row.rfidId ) )
                currentRow.rfidIds.add( row.rfidId );
        }

        /**
         * Passes the row being assembled to the consumer. It does nothing when no row was ever
         * read, so an empty result produces no output.
         */
        public void flush()
        {
            if( currentRow != null )
            {
                consumer.process( currentRow );
            }
        }

    }
    /**
     * Report of activity on camera assignments: per operator, the number of recordings in each duration band split by
     * whether they are evidential, the total recorded duration and the number of device book-outs. Durations are in
     * 90 kHz clock ticks.
     */
    public void operatorAssignmentReport( final LocalDate startDate,
                                          final LocalDate endDate,
                                          final QueryResultProcessor<OperatorActivityReportRow> consumer )
    {
        // Video files are grouped into recordings by operator, incident device,
        // recording_identifier and recording start, summing duration minus prerecord_transition as
        // a big integer. Files whose own duration is under 30*90000 ticks are dropped first, and
        // recordings under that after summing. A 10-minute recording is 10*60*90000 = 54,000,000
        // ticks, which falls in the 5–15 minute band.
        String sql = "select u.username, " +
                "recordings.non_evidential_between_30s_and_5_mins, " +
                "recordings.non_evidential_between_5_and_15_mins, " +
                "recordings.non_evidential_between_15_and_30_mins, " +
                "recordings.non_evidential_between_30_and_40_mins, " +
                "recordings.non_evidential_over_40_mins, " +
                "recordings.evidential_between_30s_and_5_mins, " +
                "recordings.evidential_between_5_and_15_mins, " +
                "recordings.evidential_between_15_and_30_mins, " +
                "recordings.evidential_between_30_and_40_mins, " +
                "recordings.evidential_over_40_mins, " +
                "recordings.total_duration, " +
                "audit.bookout_count " +
                "from pss_user u " +
                "left outer join ( " +
                "select operator_id, " +
                "COALESCE( SUM( case when duration >= 30*90000 and duration < 5*60*90000 and evidential = 0 then 1 else 0 end ), 0 ) as non_evidential_between_30s_and_5_mins, " +
                "COALESCE( SUM( case when duration >= 5*60*90000 and duration < 15*60*90000 and evidential = 0 then 1 else 0 end ), 0 ) as non_evidential_between_5_and_15_mins, " +
                "COALESCE( SUM( case when duration >= 15*60*90000 and duration < 30*60*90000 and evidential = 0 then 1 else 0 end ), 0 ) as non_evidential_between_15_and_30_mins, " +
                "COALESCE( SUM( case when duration >= 30*60*90000 and duration < 40*60*90000 and evidential = 0 then 1 else 0 end ), 0 ) as non_evidential_between_30_and_40_mins, " +
                "COALESCE( SUM( case when duration >= 40*60*90000 and evidential = 0 then 1 else 0 end ), 0 ) as non_evidential_over_40_mins, " +
                "COALESCE( SUM( case when duration >= 30*90000 and duration < 5*60*90000 and evidential > 0 then 1 else 0 end ), 0 ) as evidential_between_30s_and_5_mins, " +
                "COALESCE( SUM( case when duration >= 5*60*90000 and duration < 15*60*90000 and evidential > 0 then 1 else 0 end ), 0 ) as evidential_between_5_and_15_mins, " +
                "COALESCE( SUM( case when duration >= 15*60*90000 and duration < 30*60*90000 and evidential > 0 then 1 else 0 end ), 0 ) as evidential_between_15_and_30_mins, " +
                "COALESCE( SUM( case when duration >= 30*60*90000 and duration < 40*60*90000 and evidential > 0 then 1 else 0 end ), 0 ) as evidential_between_30_and_40_mins, " +
                "COALESCE( SUM( case when duration >= 40*60*90000 and evidential > 0 then 1 else 0 end ), 0 ) as evidential_over_40_mins, " +
                "SUM( duration ) as total_duration " +
                "from " +
                "( select vf.operator_id as operator_id, " +
                "MAX(vf.start_time_stamp) as start_time, " +
                "SUM(cast((vf.duration - vf.prerecord_transition) as " + D.bigInt() + ")) duration, " +
                "count( inci.video_file_id ) as evidential " +
                "from video_file vf " +
                "left outer join ( " +
                "select distinct ivcf.video_file_id, ivc.device_id " +
                "from incident_video_clip_file ivcf " +
                "join incident_video_clip ivc " +
                " on ivc.id = ivcf.incident_video_clip_id " +
                "join incident i " +
                " on i.id = ivc.incident_id " +
                "where i.deletion_time_stamp is null " +
                ") as inci " +
                "on vf.id = inci.video_file_id " +
                "where duration >= 30*90000 " +
                "group by vf.operator_id, inci.device_id, recording_identifier, recording_start_time_stamp " +
                ") as recordings " +
                "where recordings.start_time >= :startDate and recordings.start_time <= :endDate and recordings.duration >= 30*90000 " +
                "GROUP BY recordings.operator_id " +
                ") as recordings " +
                "on u.id = recordings.operator_id " +
                "left outer join ( " +
                "select au.user_name, count(*) as bookout_count " +
                "from audit_log " +
                "left join audit_user au on au.id = audit_log.affected_user_id " +
                "where timestamp >= :startDate and timestamp <= :endDate " +
                "and event_type IN ( " + EventType.DEVICE_UNDOCK_MANUAL.ordinal() + ", " +
                                          EventType.DEVICE_UNDOCK_POOL.ordinal() + ", " +
                                          EventType.DEVICE_UNDOCK_MASS.ordinal() + ", " +
                                          EventType.DEVICE_UNDOCK_ALLOCATED.ordinal() + ", " +
                                          EventType.DEVICE_UNDOCK_PERMANENT.ordinal() + " ) " +
                "group by au.user_name " +
                ") audit on u.username = audit.user_name " +
                "where audit.bookout_count > 0 or recordings.operator_id is not null ";

        // A recording counts as evidential when its group joined at least one clip of an incident
        // with no deletion timestamp. Undock event ordinals are written straight into the SQL
        // text, while the two dates are bound.
        SQLQuery<OperatorActivityReportRow> query = createSQLQuery( sql, OperatorActivityReportRow.class );
        // The date filter applies to each recording's latest file start_time. Both bounds use >=
        // and <=.
        query.setParameter( "startDate", DateUtil.fromServerLocalDate( startDate ), TIMESTAMP );
        // The end bound is the day after endDate, with a <= comparison, so the window runs to and
        // including that instant.
        query.setParameter( "endDate", DateUtil.fromServerLocalDate( endDate.plusDays( 1 ) ), TIMESTAMP);

        ScrollableResults<OperatorActivityReportRow> results = query.scroll( FORWARD_ONLY );
        try
        {
            while( results.next() )
            {
                consumer.process( results.get() );
            }
        }
        finally
        {
            results.close();
        }
    }

    /**
     * A line in the operator assignment report.
     */
    public static class OperatorActivityReportRow
    {
        /**
         * A null username, such as an operator id with no matching pss_user, is stored as "".
         */
        public final String username;
        public final int nonEvidential30sTo5;
        public final int nonEvidential5To15;
        public final int nonEvidential15To30;
        public final int nonEvidential30To40;
        public final int nonEvidential40Plus;
        public final int evidential30sTo5;
        public final int evidential5To15;
        public final int evidential15To30;
        public final int evidential30To40;
        public final int evidential40Plus;
        /**
         * Whole seconds, after integer division of the summed clock ticks.
         */
        public final long totalDuration;
        public final int bookedCount;

        /**
         * Thirteen parameters match the thirteen select columns in order. Every count may be null
         * through the outer joins and becomes 0.
         */
        public OperatorActivityReportRow( String username,
                                          Number nonEvidential30sTo5,
                                          Number nonEvidential5To15,
                                          Number nonEvidential15To30,
                                          Number nonEvidential30To40,
                                          Number nonEvidential40Plus,
                                          Number evidential30sTo5,
                                          Number evidential5To15,
                                          Number evidential15To30,
                                          Number evidential30To40,
                                          Number evidential40Plus,
                                          Number totalDuration,
                                          Number bookedCount )
        {
            this.username = username == null ? "" : username;
            this.nonEvidential30sTo5 = nonEvidential30sTo5 == null ? 0 : nonEvidential30sTo5.intValue();
            this.nonEvidential5To15 = nonEvidential5To15 == null ? 0 : nonEvidential5To15.intValue();
            this.nonEvidential15To30 = nonEvidential15To30 == null ? 0 : nonEvidential15To30.intValue();
            this.nonEvidential30To40 = nonEvidential30To40 == null ? 0 : nonEvidential30To40.intValue();
            this.nonEvidential40Plus = nonEvidential40Plus == null ? 0 : nonEvidential40Plus.intValue();
            this.evidential30sTo5 = evidential30sTo5 == null ? 0 : evidential30sTo5.intValue();
            this.evidential5To15 = evidential5To15 == null ? 0 : evidential5To15.intValue();
            this.evidential15To30 = evidential15To30 == null ? 0 : evidential15To30.intValue();
            this.evidential30To40 = evidential30To40 == null ? 0 : evidential30To40.intValue();
            this.evidential40Plus = evidential40Plus == null ? 0 : evidential40Plus.intValue();
            // 90 kHz clock ticks to seconds
            this.totalDuration = totalDuration == null ? 0 : totalDuration.longValue() / 90000;
            // bookout_count is null for operators that only have recordings in range and becomes
            // 0.
            this.bookedCount = bookedCount == null ? 0 : bookedCount.intValue();
        }
    }

    /**
     * Returns users whose email matches the given value case-insensitively under LIKE rules. An
     * address with no wildcard characters matches only addresses that differ from it in case
     * alone.
     */
    public List<PssUserOrGroup> findUsersByEmail( String emailAddress,
                                                  boolean includeDeleted,
                                                  boolean includeDisabled )
    {
        // A null address returns an empty list immediately, without a query.
        if( emailAddress == null )
        {
            return Collections.emptyList();
        }

        final UserFilter filter = new UserFilter().type( PssUserType.USER )
                                                  .includeDeleted( includeDeleted )
                                                  .includeDisabled( includeDisabled );

        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery(  ( builder, criteriaQuery, root, predicates ) ->
        {
            addFindCriteria( builder, criteriaQuery, root, predicates, filter );
            // ilike is added after the filter's own criteria, so it narrows whatever
            // addFindCriteria has already restricted.
            predicates.add( builder.ilike( root.get( PssUserOrGroup_.email ), emailAddress ) );
        } );
        
        return findByCriteria( query );        
    }

    /**
     * Looks up one user by authentication id, compared case-insensitively with ilike. A null id
     * returns null without touching the database.
     */
    public PssUserOrGroup findUserByAuthenticationId( String authenticationId,
                                                      boolean includeDeleted,
                                                      boolean includeDisabled )
    {
        if( authenticationId == null )
        {
            return null;
        }

        final UserFilter filter = new UserFilter().type( PssUserType.USER )
                                                  .includeDeleted( includeDeleted )
                                                  .includeDisabled( includeDisabled );

        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery(  ( builder, criteriaQuery, root, predicates ) ->
        {
            addFindCriteria( builder, criteriaQuery, root, predicates, filter );
            predicates.add( builder.ilike( root.get( PssUserOrGroup_.authenticationId ), authenticationId ) );
        } );
        
        // How more than one match is handled is decided by findUniqueByCriteria.
        return findUniqueByCriteria( query );        
    }

    /**
     * Find all users with rfids that match the filters, fetching their roles.
     */
    public List<PssUserOrGroup> findUsersWithRfid( boolean includeDeleted,
                                                   boolean includeDisabled,
                                                   List<List<Long>> restrictByRole )
    {
        // Returns users that have at least one rfid id and match the deleted, disabled and
        // optional role filters, with roles fetched.
        final UserFilter filter = new UserFilter().type( PssUserType.USER )
                                                  .includeDeleted( includeDeleted )
                                                  .includeDisabled( includeDisabled );
        // When restrictByRole is null the filter's roleIds field is left at its default, so no
        // role list is set here.
        if( restrictByRole != null )
        {
            filter.roleIds = restrictByRole;
        }

        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery(  ( builder, criteriaQuery, root, predicates ) ->
        {
            // A left fetch of roles loads them with the users. This is why the query is run
            // through findByCriteriaWithFetchJoins below.
            root.fetch( PssUserOrGroup_.roles, JoinType.LEFT );
            addFindCriteria( builder, criteriaQuery, root, predicates, filter );

            // The correlated subquery joins a second PssUserOrGroup root to its rfidIds. The inner
            // join returns rows only for users that have rfids.
            JpaSubQuery<String> subquery = criteriaQuery.subquery( String.class );
            JpaRoot<PssUserOrGroup> rfidUser = subquery.from( PssUserOrGroup.class );
            JpaSetJoin<PssUserOrGroup, String> rfid = rfidUser.join( PssUserOrGroup_.rfidIds, JoinType.INNER );
            // Correlating on id ties the subquery to the outer user, so exists is true exactly
            // when that user has one or more rfid ids.
            subquery.select( rfid ).where( rfidUser.get( PssUserOrGroup_.id ).equalTo( root.get( PssUserOrGroup_.id ) ) );
            
            predicates.add( builder.exists( subquery ) );
        } );
        
        // The fetch-join variant is used because roles are fetched. The effect of the fetch join
        // on duplicate roots is left to that helper.
        return findByCriteriaWithFetchJoins( query );
    }

}
