/*
 * Finds enumeration-category incidents due for automatic deletion by turning each configured
 * category value's restriction into filter expressions and running them through
 * IncidentAutoDeleteUtil. Every expression pairs a category test such as [field] = 'value' with a
 * date test chosen by the restriction type. The two media-start types add a second, creation-time
 * query for incidents with no clips. Per-value results are gathered first. The default restriction
 * then runs against the empty category value and adds only incidents not already collected.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction.RestrictionType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Find automatic deletion list matching incidents with enumerated category
 *
 */
public class AutoDeleteIncidentsByCategoryDropdown implements FindForCategoryDeletion {

	private final UiBundle.Accessor uiBundle;

	/**
	 * Constructor
	 * @param uiBundle language bundle for filter and error messages
	 */
	public AutoDeleteIncidentsByCategoryDropdown(UiBundle.Accessor uiBundle) {
		this.uiBundle = uiBundle;
	}

	@Override
	public List<IncidentSummary> findIncidentsForDeletion(FindDeleteParams params, CustomField field,
			Map<String, IncidentDeleteRestriction> policySet, IncidentDeleteRestriction defaultRestriction)
			throws ExpressionException {
		// Per-value results are appended in the map's key order, and distinct() only removes
		// duplicates within one value's result, not across values.
		List<IncidentSummary> summary = new LinkedList<>();
		for (String value : policySet.keySet()) {
			findIncidentsWithEnumCategoryForDeletion(params, field, policySet.get(value), value)
					.stream()
					.distinct()
					.forEach(summary::add);
		}
		// With no default restriction, only the per-value passes contribute. The default pass
		// builds its category test as [field] = ''. Its filter then skips any incident for which
		// an already collected incident's signature contains its signature.
		if (defaultRestriction != null) {
			findIncidentsWithEnumCategoryForDeletion(params, field, defaultRestriction, "")
					.stream()
					.distinct()
					.filter(is -> summary.stream().noneMatch(found -> found.signature.contains(is.signature)))
					.forEach(summary::add);
		}
		return summary;
	}

	/**
	 * Example: field Priority and value Low give the category test [Priority] = 'Low', which is
	 * ANDed with the date test in every filter built for that value. The protection seconds are
	 * narrowed from Long to int here.
	 */
	private List<IncidentSummary> findIncidentsWithEnumCategoryForDeletion(FindDeleteParams params,
			CustomField categoryField, IncidentDeleteRestriction restriction, String categoryValue) throws ExpressionException {
		final int protectForSecs = IncidentAutoDeleteUtil.getProtectionSecondsForOffset(restriction).intValue();
		final String categoryValueSelect = "[%s] = '%s'".formatted(categoryField.getName(), categoryValue);
		final String typeField = IncidentAutoDeleteUtil.getSearchFieldFor(restriction.getRestrictionType());
		// distinct() here compares whole result lists from the filters, so it only drops a list
		// identical to an earlier one; the surviving lists are then flattened into one.
		return getFilterSetForType(params, restriction, protectForSecs, categoryValueSelect, typeField)
				.stream()
				.map(IncidentFilter.Builder::build)
				.map(f -> findIncidentsWithFilter(params, categoryField, f))
				.distinct()
				.flatMap(Collection::stream)
				.toList();
	}

	/**
	 * The switch expression must cover every RestrictionType constant, so a new constant will not
	 * compile until a case is added here.
	 */
	private List<IncidentFilter.Builder> getFilterSetForType(FindDeleteParams params,  IncidentDeleteRestriction restriction, int restrictForSecs, String categoryValueSelect, String typeField) throws ExpressionException {
		return switch (restriction.getRestrictionType()) {
		case sinceIncidentCreated -> Collections.singletonList(filterToGetByCreationTime(params, restrictForSecs, categoryValueSelect, typeField));
		case sinceIncidentUpdated ->  Collections.singletonList(filterToGetByUpdateTimeOrDefaultToCreationTime(params, restrictForSecs, categoryValueSelect, typeField));
		// Both media-start types share this pair. The first filter tests the clip-based search
		// field on incidents with at least one clip. The second tests creation time on incidents
		// with none, so clipless incidents can still be selected.
		case sinceEarliestIncidentMediaStart,
			 sinceLatestIncidentMediaStart ->  List.of(filterForCategoryUsingClipTime(params, restrictForSecs, categoryValueSelect, typeField), 
					 								   defaultFilterForNoClips(params, restrictForSecs, categoryValueSelect));
		};
	}

	private IncidentFilter.Builder filterToGetByCreationTime(FindDeleteParams params, int periodSeconds,
			String categoryValueSelect, String typeField) throws ExpressionException {
		final String byCreationDate = IncidentAutoDeleteUtil.getDateExpression(params, periodSeconds, typeField);
		final String filterText = IncidentAutoDeleteUtil.and(categoryValueSelect, byCreationDate);
		return IncidentAutoDeleteUtil.buildFilterWith(params, filterText, uiBundle);
	}

	/**
	 * The date test is passed with the period and forecast days to
	 * getSearchStatementForLastUpdateTime, and the statement it returns replaces the plain date
	 * test in the filter.
	 */
	private IncidentFilter.Builder filterToGetByUpdateTimeOrDefaultToCreationTime(FindDeleteParams params, int periodSeconds,
			String categoryValueSelect, String typeField) throws ExpressionException {
		final String dateSearch = IncidentAutoDeleteUtil.getDateExpression(params, periodSeconds, typeField);
		final String searchStatementForLastUpdateTime = IncidentAutoDeleteUtil.getSearchStatementForLastUpdateTime(periodSeconds,
																													 params.forecastDays(),
																													 dateSearch);
		final String complete = IncidentAutoDeleteUtil.and(categoryValueSelect, searchStatementForLastUpdateTime);
		return IncidentAutoDeleteUtil.buildFilterWith(params, complete, uiBundle);
	}

	private IncidentFilter.Builder filterForCategoryUsingClipTime(FindDeleteParams params, int periodSeconds,
			String categoryValueSelect, String typeField) throws ExpressionException {
		final String expressionForLessThanLastProtectedDate = IncidentAutoDeleteUtil.getDateExpression(params, periodSeconds, typeField);
		final String categoryRequired = IncidentAutoDeleteUtil.and(categoryValueSelect, expressionForLessThanLastProtectedDate);
		return IncidentAutoDeleteUtil
								.buildFilterWith(params, categoryRequired, uiBundle)
								.withClipCount(">", 0);
	}

	/**
	 * Ignores the restriction's own search field and always tests the creation-time field, because
	 * these incidents have no clip start to measure from.
	 */
	private IncidentFilter.Builder defaultFilterForNoClips(FindDeleteParams params, int periodSeconds,
			String categoryValueSelect) throws ExpressionException {
		final String typeField = IncidentAutoDeleteUtil.getSearchFieldFor(RestrictionType.sinceIncidentCreated);
		final String expressionForFieldLessThanCreationDate = IncidentAutoDeleteUtil.getDateExpression(params, periodSeconds, typeField);
		final String fullFindIfNoClipsText = IncidentAutoDeleteUtil.and(categoryValueSelect, expressionForFieldLessThanCreationDate);
		return IncidentAutoDeleteUtil
								.buildFilterWith(params, fullFindIfNoClipsText, uiBundle)
								.withNoClips();
	}
	
	/**
	 * Passes the category field as the only extra field to fetch with the matching incidents.
	 */
	static List<IncidentSummary> findIncidentsWithFilter(FindDeleteParams params, CustomField category, IncidentFilter filter) {
		return IncidentAutoDeleteUtil.findIncidentsWithFilterAndSpecifiedFields(params, filter, List.of(category));
	}	
}
