/*
 * Finds incidents whose computed auto-delete date field has come due, or, with a forecast, will
 * come due within the forecast days, by running one filter expression through
 * IncidentAutoDeleteUtil. A parse failure is logged with the expression and returns an empty list.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * Find incidents for deletion where configured behaviour is incident deleted at fixed time.
 */
public class AutoDeleteIncidentsByField implements IncidentDeletionFinder {

	private static final Log LOG = Log.makeLog();

	private final UiBundle.Accessor uiBundle;

	/**
	 * Constructor.
	 * @param uiBundle for error message generation
	 */
	public AutoDeleteIncidentsByField(UiBundle.Accessor uiBundle) {
		this.uiBundle = uiBundle;
	}

	@Override
	public List<IncidentSummary> findIncidentsToDelete(DeletionPolicy policy, FindDeleteParams params) {
		final String fieldName = params.fieldSet().findComputedAutoDeleteField().getName();
		// Example: with field D and forecastDays 0 the filter is [D] <= now(). With 7 it is [D] >=
		// now() and [D] <= dateAdd( 7, day, now() ), so the forecast window leaves out incidents
		// already overdue. Any non-zero forecast, negative included, takes the window form.
		final String rawExpression = params.forecastDays() == 0 ? "[%s] <= now()".formatted(fieldName)
																: "[%s] >= now() and [%s] <= dateAdd( %d, day, now() )".formatted(fieldName, fieldName, params.forecastDays()) ;
		try {
			return IncidentAutoDeleteUtil.findIncidentsWithFilter(params,
																  IncidentAutoDeleteUtil.buildFilterWith(params, 
																		  								 rawExpression,
																		  								 uiBundle)
																  						.build());
		} catch (ExpressionException e) {
			LOG.error(e, "Failure parsing filter expression %s, returning empty results", rawExpression);
			return Collections.emptyList();
		}
	}
	
	
	
	
}
