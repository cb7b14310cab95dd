package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle.Accessor;
import com.albenex.pss.manager.db.dao.IncidentDao.IncidentOrder;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.incident.ExpressionParser.ProcessType;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction.RestrictionType;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Static helpers that build the text of the filter expressions used to find Incidents due for
 * auto-deletion, and that run those filters against the incidents DAO.
 */
class IncidentAutoDeleteUtil
{
    static String getDateExpression( FindDeleteParams params, long period, String dateField )
    {
        final String expression;
        // A positive forecastDays also matches Incidents that will become due within the forecast
        // window, and not only those due now.
        if( params.forecastDays() > 0 )
        {
            // Special expression for when forecasting
            expression = willBeDeletedBetweenNowAndForecastFuture( dateField, period, params.forecastDays());
        } else {
            // Normal expression
            expression = willBeDeletedNow( dateField, period );
        }
        return expression;
    }

    /** Expression for whether media will be deleted now.*/
    static String willBeDeletedNow( String dateField, long period )
    {
        // Matches when the date field is at least period seconds in the past. For example, a
        // period of 2,592,000 (30 days) matches fields dated 30 or more days before now.
        return "( %s <= dateAdd( -%d, second, now() ))".formatted( dateField, period );
    }

    /** Expression for whether or not the offset will hit now, or at some point in the near future,
     *  if a certain number of days are added.
     */
    static String willBeDeletedBetweenNowAndForecastFuture( String dateField, long period, int forecastDays )
    {
        // Shifts the field forward by the period and compares it with now plus the forecast. With
        // forecastDays 7, period is compared against a future point 604,800 seconds ahead. The int
        // multiplication overflows above roughly 24,855 days.
        return "( dateAdd( %s, second, %s ) < dateAdd( %s, second, now() ) )"
               .formatted( period, dateField, forecastDays * 86_400 );
    }

    /** Concatenates two conditions with an 'AND'.*/
    static String and( String lhs, String rhs )
    {
        // Each side is bracketed so that ORs inside either operand cannot bind across the AND.
        return "( ( %s ) AND ( %s ) )".formatted( lhs, rhs );
    }

    /** Gets the relevant protection seconds.*/
    static Long getProtectionSecondsForOffset( IncidentDeleteRestriction retainFor )
    {
        // Each RestrictionType has its own retention getter, so the case has to match the getter
        // that holds the duration.
        switch( retainFor.getRestrictionType())
        {
            case sinceIncidentCreated:
                return retainFor.getRetainSinceIncidentCreated().toSeconds();
            case sinceIncidentUpdated:
                return retainFor.getRetainSinceIncidentLastUpdated().toSeconds();
            case sinceEarliestIncidentMediaStart:
                return retainFor.getRetainSinceIncidentEarliestStartTimeOfMediaInIncident().toSeconds();
            case sinceLatestIncidentMediaStart:
                return retainFor.getRetainSinceIncidentLatestStartTimeOfMediaInIncident().toSeconds();
            default:
                break;
        } // end switch
        // This is reached only for a RestrictionType that is not handled above. It throws an Error
        // rather than returning null, because callers use the value as a number of seconds.
        throw new IncompatibleClassChangeError();
    }

    /** Gets the date search expression for an RestrictionType. */
    static String getSearchFieldFor( RestrictionType type )
    {
        final String searchField;
        // The returned names are field names or functions in the expression language that
        // ExpressionParser parses. They are not column names.
        switch( type )
        {
            case sinceIncidentCreated:
                searchField = "creationtime";
                break;
            case sinceIncidentUpdated:
                searchField = "updatetime";
                break;
            case sinceEarliestIncidentMediaStart:
                searchField = "mediaearlieststarttime()";
                break;
            case sinceLatestIncidentMediaStart:
                searchField = "medialateststarttime()";
                break;
            default:
                throw new IncompatibleClassChangeError();
        } // end switch

        return searchField;
    }

    /** To be AND'd with another condition, this clause handles the case where the lastUpdateField record
     *  may not exist by instead checking the creationTime if that is the case.
     * @param expressionForFieldLessThanLastProtectedDate Expression to be used if update time is not null. In SQL, therefore '<' operator and uses the lastProtectedDate.
     */
    static String getSearchStatementForLastUpdateTime( long retentionPeriod, int forecastDays, String expressionForFieldLessThanLastProtectedDate )
    {
        // Use this to add an expression which checks for the updateTimeField using the expression at the prior clause index;
        // but with a fallback of creationTime in case the incident has no updateTime
        String updateTimeStamp = getSearchFieldFor( IncidentDeleteRestriction.RestrictionType.sinceIncidentUpdated );
        // The creation time is the fallback date for Incidents that have no update time.
        String backupField = getSearchFieldFor( IncidentDeleteRestriction.RestrictionType.sinceIncidentCreated );
        String dateSearch;

        if( forecastDays > 0 )
        {
            // Special expression for when forecasting
            dateSearch = IncidentAutoDeleteUtil.willBeDeletedBetweenNowAndForecastFuture( backupField, retentionPeriod, forecastDays );
        } else {
            // Normal expression
            dateSearch = IncidentAutoDeleteUtil.willBeDeletedNow( backupField, retentionPeriod );
        }
        // A null update time falls back to the creation time rule. Otherwise the caller's
        // expression decides. The result is an OR, so it has to be bracketed before being ANDed,
        // and and() does that.
        return """
                    ( %s = NULL AND %s )
                    OR
                    ( %s )
                """.formatted( updateTimeStamp, dateSearch, expressionForFieldLessThanLastProtectedDate );
    }

    static List<IncidentSummary> findIncidentsWithFilter(FindDeleteParams params, IncidentFilter filter )
    {
        return findIncidentsWithFilterAndSpecifiedFields( params, filter, Collections.emptyList() );
    }

    static List<IncidentSummary> findIncidentsWithFilterAndSpecifiedFields( FindDeleteParams params,
                                                                            IncidentFilter filter,
                                                                            List<CustomField> toMerge )
    {
        // Get any custom fields spec in addition
        List<CustomField> allRequestedFields = Stream.concat( params.includedCustomFields().stream(),
                                                              toMerge.stream()).toList();

        // The results are ordered most recently created first, and paged by the limit and offset
        // from params. Custom field values are requested only when at least one field is asked
        // for.
        return params.ctxt().db.incidents.find( filter,
                                                params.limit(),
                                                params.offset(),
                                                IncidentOrder.MOST_RECENTLY_CREATED,
                                                !allRequestedFields.isEmpty(), // should include Custom Fields
                                                allRequestedFields,
                                                false );
    }

    /** Prebuilds a IncidentFilter.Builder to allow a filter expression to be added which is appropriate for the params specfied.*/
    static IncidentFilter.Builder buildFilterWith( FindDeleteParams params, String filterExpression, Accessor uiBundle )
        throws ExpressionException
    {
        // The r -> true predicate accepts every field reference. Deleted and pushed Incidents are
        // always excluded and live ones always included. Site Incidents are included only when
        // previewing.
        return new IncidentFilter.Builder( null, uiBundle )
                             .setAdvancedFilter( ExpressionParser.parse( filterExpression,
                                                                         params.fieldSet(),
                                                                         r -> true,
                                                                         ProcessType.INCIDENT_SEARCH,
                                                                         null ))
                             .setRawAdvancedFilter( filterExpression )
                             .setIncludeDeleted( false )
                             .setIncludeLive( true )
                             .setIncludeSiteIncidents( params.forPreview())
                             .setIncludePushed( false );
    }
}
