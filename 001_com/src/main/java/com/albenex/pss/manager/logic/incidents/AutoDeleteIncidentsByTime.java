/*
 * Finds incidents whose single retention period has run out, measured from creation, last edit, or
 * earliest or latest clip start. The restriction gives a period in seconds and a search field,
 * which getDateExpression turns into a date test. The restriction type then decides how that test
 * is wrapped and how many queries run: creation uses it directly, update wraps it in the
 * last-update statement, and the clip types add a creation-time query for clipless incidents.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction.RestrictionType;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Find deletion list where incident retention is by time since incident creation, last edit,
 * or earliest or latest clip start. The time then determines deletion eligibility.
 * 
 */
public class AutoDeleteIncidentsByTime implements IncidentDeletionFinder {

	private static final Log LOG = Log.makeLog();

	private final UiBundle.Accessor uiBundle;

	/**
	 * Constructor
	 * @param uiBundle for text
	 */
	public AutoDeleteIncidentsByTime(UiBundle.Accessor uiBundle) {
		this.uiBundle = uiBundle;
	}

	@Override
	public List<IncidentSummary> findIncidentsToDelete(DeletionPolicy policy, FindDeleteParams params) {
		final IncidentDeleteRestriction retainFor = policy.getIncidentRetentionPeriod();
		final Long period = IncidentAutoDeleteUtil.getProtectionSecondsForOffset(retainFor);
		final String fieldName = IncidentAutoDeleteUtil.getSearchFieldFor(retainFor.getRestrictionType());
		// Built outside the try because it throws no ExpressionException; only filter building can
		// fail, and the catch logs this base expression even when the failing text is a wrapped
		// one.
		final String expressionForFieldLessThanLastProtectedDate = IncidentAutoDeleteUtil.getDateExpression(params, period, fieldName);
		
		try {
			// An exhaustive switch expression over RestrictionType, so a new constant needs a case
			// here before it compiles.
			return switch (retainFor.getRestrictionType()) {
			case sinceIncidentCreated -> IncidentAutoDeleteUtil.findIncidentsWithFilter(params, IncidentAutoDeleteUtil.buildFilterWith(params, expressionForFieldLessThanLastProtectedDate, uiBundle).build());
			case sinceIncidentUpdated -> getByIncidentOffsetAndDefaultToCreationIfNotPresent(params, period, expressionForFieldLessThanLastProtectedDate);
			case sinceEarliestIncidentMediaStart, 
				 sinceLatestIncidentMediaStart -> findIncidentsByClipTimeOrBeCreationTimeWhenNoClips(params, period,  expressionForFieldLessThanLastProtectedDate);
			};
		} catch (ExpressionException e) {
			LOG.error(e, "Failure parsing filter expression %s, returning empty results", expressionForFieldLessThanLastProtectedDate);
			return Collections.emptyList();
		}
	}
	
	/**
	 * The statement returned by getSearchStatementForLastUpdateTime, built from the period,
	 * forecast days and base date test, becomes the whole filter rather than the plain date test.
	 */
	private List<IncidentSummary> getByIncidentOffsetAndDefaultToCreationIfNotPresent(FindDeleteParams params, long period, String rawExpression) throws ExpressionException {
		final String complete = IncidentAutoDeleteUtil.getSearchStatementForLastUpdateTime(period, params.forecastDays(), rawExpression);
		return IncidentAutoDeleteUtil.findIncidentsWithFilter(params, 
															  IncidentAutoDeleteUtil.buildFilterWith(params, complete, uiBundle)
															  						.build());
	}

	/**
	 * The clip query tests the restriction's clip-based field only on incidents with at least one
	 * clip. The fallback tests the creation-time field on incidents with none. Results are
	 * concatenated, clip matches first, and distinct() drops an incident returned by both.
	 */
	private List<IncidentSummary> findIncidentsByClipTimeOrBeCreationTimeWhenNoClips(FindDeleteParams params,
			long period, String rawExpression) throws ExpressionException {
		final IncidentFilter filterForIncidentsWithClips = IncidentAutoDeleteUtil
																				.buildFilterWith(params, rawExpression, uiBundle)
																				.withClipCount(">", 0)
																				.build();
		final IncidentFilter filterForDefaulting = IncidentAutoDeleteUtil
																		.buildFilterWith(params, 
																				  		 IncidentAutoDeleteUtil.getDateExpression(params, 
																				  												 period, 
																				  												 IncidentAutoDeleteUtil.getSearchFieldFor(RestrictionType.sinceIncidentCreated)),
																				  		 uiBundle)
																		.withNoClips()
																		.build();
		
		return Stream.concat(IncidentAutoDeleteUtil.findIncidentsWithFilter(params, filterForIncidentsWithClips).stream(), 
							 IncidentAutoDeleteUtil.findIncidentsWithFilter(params, filterForDefaulting).stream())
				.distinct()
				.toList();
	}

}
