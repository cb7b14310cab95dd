package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import java.util.List;

/** Method to follow to indicate how to find Incidents for deletion. */
@FunctionalInterface
public interface IncidentDeletionFinder
{
    /** Evaluates the filter specified in policy and returns any Incidents matching the criteria.
     *
     *  NOTE: Will not return Incidents which are associated with Sites, make a note of this
     *  if you want these to be factored in; you can handle them separately.
     */
    List<IncidentSummary> findIncidentsToDelete( DeletionPolicy policy, FindDeleteParams params );
}
