package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runs the deletion policy by fetching batches of due Incidents and deleting them one at a time.
 * Individual failures are tolerated up to a limit.
 */
class IncidentAutoDeletionDelegate
{
    /** The maximum number of incidents we will return per iteration of the delete loop.*/
    private static final int DELETION_RETURN_LIMIT = 500;

    /** The number of failed incidents we will tolerate in a single run of Apply Deletion Policy.*/
    private static final int DELETION_MAX_FAILURE_LIMIT = 200;

    private static final Log LOG = Log.makeLog();

    private final IncidentLogic incidentLogic;


    IncidentAutoDeletionDelegate( IncidentLogic incidentLogic )
    {
        this.incidentLogic = incidentLogic;
    }

    /** Applies the specified deletion policy, deleting any Incidents which match the critera.*/
    public DeletionThreadFailWarning applyIncidentDeletionPolicy( DeletionPolicy policy, AuditSession auditSession )
    {
        IncidentDeletionPolicy.ConfigurationType type = policy.getIncidentRetentionConfigurationType();

        CustomFieldSet customFieldSet = incidentLogic.getLogic().customFieldsLogic().getFieldSet( CustomFieldFamily.INCIDENT_ALL );

        // A null return means nothing was run and there is no warning.
        if( type.equals( IncidentDeletionPolicy.ConfigurationType.never_delete ))
        {
            // The NEVER_DELETE case, nothing to do.
            return null;
        } else if( type.equals( IncidentDeletionPolicy.ConfigurationType.advanced_config ) && deletionFieldMissing( customFieldSet ))
        {
            // We're in advanced mode, but the field has not been created or specified; advanced deletion is not applied.
            return null;
        } else { // work out auto delete
            return applyDeletion( policy, auditSession, customFieldSet );
        }
    }

    /** TRUE if the Computed Auto Delete Field doesn't exist or is missing the expression which is evaluted. */
    private boolean deletionFieldMissing( CustomFieldSet customFieldSet )
    {
        CustomComputedAutoDeleteField deleteField = customFieldSet.findComputedAutoDeleteField();
        // Advanced mode needs both the filter expression and the date expression. If either is
        // empty, deletion is skipped.
        return deleteField == null || StringUtil.isEmpty( deleteField.getFilterExpression())
                || StringUtil.isEmpty( deleteField.getDateExpression());
    }

    /** Collect and delete Incidents matching the search, in batches.*/
    private DeletionThreadFailWarning applyDeletion( DeletionPolicy policy,
                                                     AuditSession auditSession,
                                                     CustomFieldSet customFieldSet )
    {
        Set<Long> failedIncidentIds = new HashSet<>();
        DeletionThreadFailWarning newWarning = null;
        List<IncidentSummary> deletableIncidents;
        // Every pass runs a fresh query, because deleted Incidents drop out of the results.
        // Looping stops once a batch comes back smaller than the limit. A full batch made up only
        // of already-failed Incidents would repeat the same query each time.
        do
        {
            deletableIncidents = getIncidentSummariesForDeletion( policy, customFieldSet );
            if( !deletableIncidents.isEmpty())
            {
                LOG.info( "Auto-Deleting %s incidents; (%s)", deletableIncidents.size(),
                        deletableIncidents.stream().map( i -> i.signature ).collect( Collectors.joining( "," )));
                for( IncidentSummary incident : deletableIncidents )
                {
                    // Incidents that failed earlier are still returned by later queries. Skipping
                    // them avoids retrying them and counting them again.
                    if( !failedIncidentIds.contains( incident.id ))
                    {
                        // Delete, continue on fail until we reach the limit of allowed errors
                        try {
                            // Each Incident is deleted separately, so one failure does not roll
                            // back the others in the batch.
                            incidentLogic.deleteIncidents( Collections.singletonList( incident.id ), null, auditSession, "AUTO-DELETE" );
                            LOG.info( "Deleted %s", incident.signature );
                        } catch( Throwable t )
                        {
                            LOG.error( t, "Error deleting incident %s", incident.signature );
                            // Only the first failure is reported in the warning. Later failures
                            // are logged only.
                            if( newWarning == null )
                            {
                                newWarning = new DeletionThreadFailWarning( t,
                                                                            incidentLogic.getLogic(),
                                                                            Key.DeletionThreadFailWarningIncidentDescription.addArgs( incident.signature ));
                            }
                            // The run is abandoned on the failure that comes after
                            // DELETION_MAX_FAILURE_LIMIT Incidents are already recorded as failed.
                            if( failedIncidentIds.size() < DELETION_MAX_FAILURE_LIMIT )
                            {
                                failedIncidentIds.add( incident.id );
                            } else {
                                LOG.error( "Apply incident deletion policy abandoned; > %s errors", DELETION_MAX_FAILURE_LIMIT );
                                return newWarning;
                            }
                        }
                    }
                }
            }
        } while( deletableIncidents.size() == DELETION_RETURN_LIMIT );
        return newWarning;
    }

    /** Gets a batch of incident summaries to be deleted, at most DELETION_RETURN_LIMIT of them.
     */
    private List<IncidentSummary> getIncidentSummariesForDeletion( DeletionPolicy policy, CustomFieldSet customFieldSet )
    {
        List<IncidentSummary> deletableIncidents = new LinkedList<>();
        // The context is read-only and is closed before any deletion starts. The results are
        // copied out first so they stay usable afterwards.
        try( PssHibernateThreadContext ctxt = incidentLogic.getLogic().getReadOnlyContext())
        {
            // Arguments are: limit DELETION_RETURN_LIMIT, not a preview, no forecast (0), and no
            // extra custom fields. The offset is left out because deleted rows leave the result
            // set on their own.
            IncidentFindForAutoDeleteFactory.FindDeleteParams params =
                    new IncidentFindForAutoDeleteFactory.FindDeleteParams( ctxt, customFieldSet, DELETION_RETURN_LIMIT, null, false, 0, Collections.emptyList());
            deletableIncidents.addAll( new IncidentFindForAutoDeleteFactory( incidentLogic.getLogic().getServerBundle())
                                               .getFindMethod( policy.getIncidentRetentionConfigurationType())
                                               .findIncidentsToDelete( policy, params ));
        }
        return deletableIncidents;
    }
}
