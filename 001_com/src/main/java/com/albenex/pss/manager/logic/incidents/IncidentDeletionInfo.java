package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle.Accessor;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.util.DateUtil;

import java.util.Date;
import java.util.Optional;
import java.util.function.Function;

/** Contains information about why an Incident will be deleted, or not.*/
public class IncidentDeletionInfo
{
    private IncidentSummary incident;
    private IncidentDeleteRestriction protection;
    private Date scheduledDeletionDate;
    private Reason reason; // The main delete reason, used prominantly in the UI
    private String details;

    /** Convenience empty container. */
    static IncidentCategoryRestrictions EMPTY_INCIDENT_RESTRICTIONS =
        new IncidentCategoryRestrictions( null, null, null );

    /** Reason why a given Incident is or isn't marked for deletion in the various policy modes.*/
    public enum Reason
    {
        ALREADY_DELETED,
        NO_AUTO_DELETION,
        TIMES_UNKNOWN,
        TIME_SINCE_CREATED,
        TIME_SINCE_UPDATED,
        TIME_SINCE_EARLIEST_MEDIA,
        TIME_SINCE_LATEST_MEDIA,
        CALCULATED_BY_FIELD;
    }

    /** A Restriction identifier and its matching Category for an Incident for use by the Incidents in CATEGORY mode.
     *
     * @param restriction The restriction which is applicable given the Category of the specified Summary.
     */
    public static record IncidentCategoryRestrictionDetail( IncidentDeleteRestriction restriction, String category ) {}

    /** Convenience wrapper for the Categories and applicable restrictions for a Category-based Incident.*/
    public static record IncidentCategoryRestrictions(
        IncidentCategoryRestrictionDetail creationRestriction,
        IncidentCategoryRestrictionDetail startMediaRestriction,
        IncidentCategoryRestrictionDetail endMediaRestriction )
    {
        public boolean hasCreationRestriction() {
            return creationRestriction != null;
        }
        public boolean hasStartMediaRestriction() {
            return startMediaRestriction != null;
        }
        public boolean hasEndMediaRestriction() {
            return endMediaRestriction != null;
        }
    }

    public static record IncidentDetails( Incident incident, IncidentSummary summary, Accessor resources ) {}

    /** Package-protected access to delegate for test mocking and fine control.*/
    IncidentDeletionInfoDelegate delegate()
    {
        return IncidentDeletionInfoDelegate.INSTANCE;
    }

    /** Creates the information which should be applied for the given Incident using the given deletionPolicy.
     *  All details about how the Incident deleteion date is calculated is in this Object.
     */
    public static IncidentDeletionInfo create( IncidentDetails dets, DeletionPolicy deletionPolicy, CustomFieldSet fieldSet )
    {
        // Deleted Incidents get only ALREADY_DELETED. Protection, incident and date all stay null.
        if( dets.summary.isDeleted())
        {
            // The incident is already deleted, no further information is needed
            return new IncidentDeletionInfo( Reason.ALREADY_DELETED );
        } else {
            // Incident isn't deleted (but may not have a deletion date if NEVER_DELETE or INVALID)
            IncidentDeletionInfo deletionReason =
                new IncidentDeletionInfo( deletionPolicy.getIncidentRetentionConfigurationType()
                                                == IncidentDeletionPolicy.ConfigurationType.never_delete
                                          ? Reason.NO_AUTO_DELETION
                                          : Reason.TIMES_UNKNOWN );

            if( deletionPolicy.getIncidentRetentionConfigurationType()
                    == IncidentDeletionPolicy.ConfigurationType.delete_after_time )
            {
                // Use the retention period set
                deletionReason.protection = deletionPolicy.getIncidentRetentionPeriod();
            }

            if( deletionPolicy.getIncidentRetentionConfigurationType()
                == IncidentDeletionPolicy.ConfigurationType.protect_by_category )
            {
                deletionReason.protection = deletionReason.delegate()
                                                          .determineApplicableCategoryRestrictionIfAny( dets.summary,
                                                                                                        deletionPolicy,
                                                                                                        fieldSet );
            }

            deletionReason.incident = dets.summary;

            // In advanced mode without a full Incident, this falls through to the else branch.
            // With a null protection, that leaves the reason unchanged.
            if( deletionPolicy.getIncidentRetentionConfigurationType()
                == IncidentDeletionPolicy.ConfigurationType.advanced_config && dets.incident != null )
            {
                // Field to use is specified, evaluate and record details
                CustomComputedAutoDeleteField field = fieldSet.findComputedAutoDeleteField();
                if( field != null )
                {
                    Variant calculatedDate = fieldSet.evaluate( dets.incident, field, dets.resources );
                    // If the field evaluates to null, the date stays null and the reason stays
                    // TIMES_UNKNOWN.
                    if( calculatedDate != null )
                    {
                        deletionReason.scheduledDeletionDate = calculatedDate.getTimestamp();
                        deletionReason.reason = Reason.CALCULATED_BY_FIELD;
                        deletionReason.details = field.getName();
                    }
                }
            } else {
                // Have calculated the appropriate protection, now calculate the date and set the info
                deletionReason.scheduledDeletionDate = deletionReason.delegate()
                                                             .calculateDeletionDate( dets.summary, deletionReason.protection );

                if( deletionReason.protection != null )
                {
                    // Record the reason
                    switch( deletionReason.protection.getRestrictionType())
                    {
                        case sinceIncidentCreated:
                            deletionReason.reason = IncidentDeletionInfo.Reason.TIME_SINCE_CREATED;
                            break;
                        case sinceIncidentUpdated:
                            deletionReason.reason = IncidentDeletionInfo.Reason.TIME_SINCE_UPDATED;
                            break;
                        case sinceEarliestIncidentMediaStart:
                            deletionReason.reason = IncidentDeletionInfo.Reason.TIME_SINCE_EARLIEST_MEDIA;
                            break;
                        case sinceLatestIncidentMediaStart:
                            deletionReason.reason = IncidentDeletionInfo.Reason.TIME_SINCE_LATEST_MEDIA;
                            break;
                        default:
                            // Will leave the reason unchanged
                            break;
                    }
                }
            }
            return deletionReason;
        } // end fi incident is deleted
    }

    /** Creates the IncidentDeletionInfo with the deleteReason set.
     *
     */
    public IncidentDeletionInfo( Reason reason )
    {
        this.reason = reason;
    }

    /** Returns the expected date of deletion according to policy; will be null where policy is NEVER_DELETE.
     */
    public Date getScheduledDeletionDate()
    {
        return scheduledDeletionDate;
    }

    /** Gets the reason why the calculated date should be deleted according to policy.*/
    public Reason getReason()
    {
        return reason;
    }

    /** Returns a detailed but human-readable explanation of why the deletion date has been calculated
     *  in this way.
     *
     * @param dateFormatter A formatter using the user's preferred date format. If NULL, this will fall back
     *                      on the UI Bundle's short date formate.
     * @param ui The localised resources.
     * @return The explanation of the deletion date.
     */
    public String getDeleteDateExplanation( Function<Date, String> dateFormatter,
                                            Accessor ui,
                                            boolean includeBaseDate )
    {
        // The formatter parameter is reassigned, so a null argument falls back to the short date
        // format.
        if( dateFormatter == null ) dateFormatter = ui::formatShortDate;

        // This is checked first because calculated-field results have no protection set.
        if( reason == Reason.CALCULATED_BY_FIELD )
        {
            return ui.formatString(Key.DeletionPolicyIncidentDeletionDateExplanationCalculatedByAutoDeleteField, details );
        }
        // Covers never-delete and also any Incident that has no applicable restriction.
        if( protection == null )
        {
            return ui.formatString( Key.DeletionPolicyDeletionDateExplanationNoAutoDeletion );
        }
        final Long protectionPeriod = IncidentAutoDeleteUtil.getProtectionSecondsForOffset( protection );
        switch( protection.getRestrictionType() )
        {
            case sinceIncidentCreated:
                return getIncidentCreatedExplanation( dateFormatter, ui, includeBaseDate, protectionPeriod );
            case sinceIncidentUpdated:
                return getIncidentUpdatedExplanation( dateFormatter, ui, includeBaseDate, protectionPeriod );
            case sinceEarliestIncidentMediaStart:
                return getEarliestMediaStartExplanation( dateFormatter, ui, includeBaseDate, protectionPeriod );
            case sinceLatestIncidentMediaStart:
                return getLatestMediaStartExplanation( dateFormatter, ui, includeBaseDate, protectionPeriod );
           default:
                throw new IncompatibleClassChangeError();
        }
    }

    /** Explanation for an incident for the case where the protection was set relative to the Incident's clips
     *  start time, and a date is available by which Incident protection will end using this method.
     *
     * @param includeBaseDate TRUE if the start date for the duration should be appended, false otherwise.
     * @param protectionPeriod The specified period, in seconds.
     */
    String getLatestMediaStartExplanation( Function<Date, String> dateFormatter, Accessor ui, boolean includeBaseDate, Long protectionPeriod )
    {
        if( includeBaseDate )
        {
            // An Incident without clips falls back to its creation time as the base date.
            final Date date = incident.clips.isEmpty() ? incident.creationTimeStamp : delegate().latest( incident.clips );

            return ui.formatString( Key.DeletionPolicyIncidentDeletionDateExplanationTimeSinceLatestMediaStart,
                                    dateFormatter.apply( date ),
                                    DateUtil.secondsToString( protectionPeriod ));
        } else {
            // no date available
            return ui.formatString( Key.DeletionPolicyIncidentDeletionDateExplanationTimeSinceLatestMediaStartNoDate,
                                    DateUtil.secondsToString( protectionPeriod ));
        }
    }


    /** Explanation for an incident for the case where the protection was set relative to the Incident's clips
     *  start time, and a date is available by which Incident protection will end using this method.
     *
     * @param includeBaseDate TRUE if the start date for the duration should be appended, false otherwise.
     * @param protectionPeriod The specified period, in seconds.
     */
    String getEarliestMediaStartExplanation( Function<Date, String> dateFormatter, Accessor ui, boolean includeBaseDate, Long protectionPeriod )
    {
        if( includeBaseDate )
        {
            // An Incident without clips falls back to its creation time as the base date.
            final Date date = incident.clips.isEmpty() ? incident.creationTimeStamp : delegate().earliest( incident.clips );

            return ui.formatString( Key.DeletionPolicyIncidentDeletionDateExplanationTimeSinceEarliestMediaStart,
                                    dateFormatter.apply( date ),
                                    DateUtil.secondsToString( protectionPeriod ));
        } else {
            // no date available
            return ui.formatString( Key.DeletionPolicyIncidentDeletionDateExplanationTimeSinceEarliestMediaStartNoDate,
                                    DateUtil.secondsToString( protectionPeriod ));
        }
    }

    /** Explanation for an incident for the case where the protection was set relative to the Incident's Update Time,
     *  and a date is available by which Incident protection will end using this method.
     *
     * @param includeBaseDate TRUE if the start date for the duration should be appended, false otherwise.
     * @param protectionPeriod The specified period, in seconds.
     */
    String getIncidentUpdatedExplanation( Function<Date, String> dateFormatter, Accessor ui, boolean includeBaseDate, Long protectionPeriod )
    {
        if( includeBaseDate )
        {
            // Falls back on the creation time when the incident has no update time
            final Date date = Optional.ofNullable( incident.editTimeStamp ).orElse( incident.creationTimeStamp );

            return ui.formatString( Key.DeletionPolicyIncidentDeletionDateExplanationTimeSinceUpdated,
                                    dateFormatter.apply( date ),
                                    DateUtil.secondsToString( protectionPeriod ));
        } else {
            // no date available
            return ui.formatString( Key.DeletionPolicyIncidentDeletionDateExplanationTimeSinceUpdatedNoDate,
                                    DateUtil.secondsToString( protectionPeriod ));
        }
    }

    /** Explanation for an incident for the case where the protection was set relative to the Incident's creation,
     *  and a date is available by which Incident protection will end using this method.
     *
     * @param includeBaseDate TRUE if the start date for the duration should be appended, false otherwise.
     * @param protectionPeriod The specified period, in seconds.
     */
    String getIncidentCreatedExplanation( Function<Date, String> dateFormatter, Accessor ui, boolean includeBaseDate, Long protectionPeriod )
    {
        if( includeBaseDate )
        {
            return ui.formatString( Key.DeletionPolicyIncidentDeletionDateExplanationTimeSinceCreation,
                                    dateFormatter.apply( incident.creationTimeStamp ),
                                    DateUtil.secondsToString( protectionPeriod ));
        } else {
            // no date available
            return ui.formatString( Key.DeletionPolicyIncidentDeletionDateExplanationTimeSinceCreationNoDate,
                                    DateUtil.secondsToString( protectionPeriod ));
        }
    }
}
