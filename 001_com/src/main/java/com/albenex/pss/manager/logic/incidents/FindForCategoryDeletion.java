/*
 * Declares one lookup that returns incident summaries eligible for deletion, given search
 * parameters, a category custom field, a map of restrictions keyed by string and a default
 * protection.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;

import java.util.List;
import java.util.Map;

/** Finds Incidents for deletion for the IncidentDeletionPolicy Category configuration.*/
interface FindForCategoryDeletion
{
    /**
     * Callers must handle ExpressionException; params supplies the context, limit, offset and
     * forecast days that IncidentAutoDeleteUtil reads when building searches.
     */
    List<IncidentSummary> findIncidentsForDeletion( FindDeleteParams params,
                                                    CustomField categoryField,
                                                    Map<String, IncidentDeleteRestriction> restrictions,
                                                    IncidentDeleteRestriction defaultProtection )
        throws ExpressionException;
}
