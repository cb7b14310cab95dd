/*
 * Finds tag-list-category incidents due for automatic deletion in two passes, each paging through
 * the incident database and post-filtering every page in Java. The default pass queries incidents
 * holding none of the field's known tags, drops any carrying an unknown tag, and checks the rest
 * against the default restriction. The tag pass queries incidents holding any known tag, drops
 * those also carrying an unknown tag, and keeps an incident only when every matched tag's
 * restriction has expired. The two lists are merged, tag matches first, without duplicates.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.db.dao.IncidentDao.IncidentClipRow;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Find incidents by tag list category. This is more complex than enumeration because (a) there
 * is no default type field defined to search for second matching filter (clip time or creation time)
 * and (b) items may have no tags, some unknown tags and some known tags.
 *
 */
public class AutoDeleteIncidentsByCategoryTaglist implements FindForCategoryDeletion {

	/**
	 * Handler to filter result list for each page searched.
	 */
	@FunctionalInterface
	interface Handler {
		/**
		 * Called once per fetched page with that page's incidents; it returns the subset to
		 * delete, and the subsets from all pages are concatenated.
		 */
		List<IncidentSummary> extractDeleteList(List<IncidentSummary> found);
	}
	
	private final UiBundle.Accessor uiBundle;

	/**
	 * Constructor
	 * @param uiBundle language bundle for filter and error string
	 */
	public AutoDeleteIncidentsByCategoryTaglist(UiBundle.Accessor uiBundle) {
		this.uiBundle = uiBundle;
	}
	
	/**
	 * Both passes run in full before merging; distinct() removes an incident found by both,
	 * keeping its place from the tag pass.
	 */
	@Override
	public List<IncidentSummary> findIncidentsForDeletion(FindDeleteParams params, CustomField field,
			Map<String, IncidentDeleteRestriction> policySet, IncidentDeleteRestriction defaultRestriction)
			throws ExpressionException {
	
		final List<IncidentSummary> toDeleteByDefault = deleteBasedOnDefault(params, field, defaultRestriction);
		final List<IncidentSummary> toDeleteByTag = findIncidentsWithTagsToDelete(params, field, policySet);

		return Stream.concat(toDeleteByTag.stream(), toDeleteByDefault.stream())
				.distinct()
				.toList();
	}

	private List<IncidentSummary> deleteBasedOnDefault(FindDeleteParams params, CustomField field, IncidentDeleteRestriction defaultRestriction) throws ExpressionException {
		// no default policy configured, nothing is deleted by default
		if (defaultRestriction == null) {
			return Collections.emptyList();
		}
		// The database filter only excludes known tags, so this Java filter also drops incidents
		// with tags outside the field's list before the default restriction's dates are checked.
		final Handler handler = f -> f.stream()
										.filter(is -> doesNotHaveUnknownTag(field, is.fieldValues.get(field.getName())))
									 	.filter(is -> shouldDeleteBasedOnRestriction(is, defaultRestriction, params.forecastDays()))
									 	.toList();
		return findIterateAndFilter(filterBlankOrUnknownOnly(params, field), field, params, handler);
	}

	private List<IncidentSummary> findIncidentsWithTagsToDelete(FindDeleteParams params, CustomField field, Map<String, IncidentDeleteRestriction> policySet)
			throws ExpressionException {
		// Tags are parsed from the category field's text, which findIterateAndFilter requests in
		// the results. An incident holding a known tag is still skipped if it also carries an
		// unknown one.
		final Handler handler = found -> found.stream()
												.filter(is -> doesNotHaveUnknownTag(field, is.fieldValues.get(field.getName())))
												.filter(is -> shouldDelete(is, toTags(is.fieldValues.get(field.getName()).getText()), policySet, params.forecastDays()))
												.toList();
		return findIterateAndFilter(filterKnownTagsOnly(params, field),
									field, 
									params,
									handler);
	}

	/**
	 * Pages through matches 100 at a time and stops after a short page. Example: 250 matches take
	 * queries at offsets 0, 100 and 200, returning 100, 100 and 50. Exactly 200 matches need a
	 * third query at offset 200 that returns none. The category field is appended to the included
	 * custom fields so the handler can read its value.
	 */
	private List<IncidentSummary> findIterateAndFilter(IncidentFilter findFilter, CustomField field, FindDeleteParams params, Handler handler) {
		LinkedList<IncidentSummary> toDelete = new LinkedList<>();
		final int returnLimit = 100;
		int offset = 0;
		List<CustomField> fieldsRequiredInResult = Stream.concat(params.includedCustomFields().stream(), Stream.of(field)).toList();
		boolean more;
		do {
			final List<IncidentSummary> found = params.ctxt().db.incidents.find( findFilter, 
																				 returnLimit, 
																				 offset, 
																				 IncidentDao.DEFAULT_ORDER, 
																				 true, 
																				 fieldsRequiredInResult, 
																				 true);
			toDelete.addAll(handler.extractDeleteList(found));
			more = found.size() >= returnLimit;
			offset += returnLimit;
		} while (more);		
		return toDelete;
	}

	/**
	 * Example: known tags a and b give a filter of the form ( not(contains( [Name], "a") ) AND
	 * not(contains( [Name], "b") ) ), where Name is the display name when set; the known-tags
	 * filter uses the internal name instead.
	 */
	private IncidentFilter filterBlankOrUnknownOnly(FindDeleteParams params, CustomField field) throws ExpressionException {
		final String blankOrUnknown = "(" + field.getListValues()
												 .stream()
												 .map(v -> " not(contains( [%s], \"%s\") ) ".formatted(tagSearchName(field), v))
												 .collect(Collectors.joining(" AND "))
											  + ")";

		return IncidentAutoDeleteUtil
				.buildFilterWith(params, blankOrUnknown, uiBundle)
				.build();
	}

	private String tagSearchName(CustomField field) {
		return StringUtil.defaultIfEmpty(field.getDisplayName(), field.getName());
	}

	/**
	 * Example: known tags a and b give (contains( [name], "a" ) OR contains( [name], "b" )),
	 * matching incidents holding at least one known tag.
	 */
	private IncidentFilter filterKnownTagsOnly(FindDeleteParams params, CustomField field) throws ExpressionException {
		final String onlyKnown = "(" + field.getListValues()
											.stream()
											.map(v -> "contains( [%s], \"%s\" )".formatted(field.getName(), v))
											.collect(Collectors.joining(" OR "))
								  + ")";
		return IncidentAutoDeleteUtil
				.buildFilterWith(params, onlyKnown, uiBundle)
				.build();
	}

	/**
	 * A missing value counts as having no unknown tag. Example: known tags a and b with text
	 * ["a","x"] return false because x is not in the list.
	 */
	private boolean doesNotHaveUnknownTag(CustomField field, Variant value) {
		if(value == null) {
			return true;
		}
		final List<String> knownTagValues = field.getListValues();
		return toTags(value.getText()).stream()
									  .filter(t -> ! knownTagValues.contains(t))
									  .findFirst()
									  .isEmpty();
	}

	/**
	 * Deletion is allowed unless the protection end lies after the reference time, which is now,
	 * or now plus forecastDays when that is positive. Example: created 10 days ago with 7 days
	 * protection ended 3 days ago, so it is deleted. Created 1 day ago with 3 days protection ends
	 * in 2 days: kept today, deleted with a 5-day forecast. Update time falls back to creation
	 * when never edited; clip types fall back to creation when there are no clips.
	 */
	private boolean shouldDeleteBasedOnRestriction(IncidentSummary incident, IncidentDeleteRestriction protection, int forecastDays) {
		final Date timeOfConsideringDeletion = forecastDays > 0
									? DateUtil.nDaysAfter(DateUtil.getNow(), forecastDays, TimeZone.getDefault(), Locale.getDefault())
									: DateUtil.getNow();
		final Long protectionPeriod = IncidentAutoDeleteUtil.getProtectionSecondsForOffset(protection);
		final Date defaultByCreationTime = DateUtil.nSecondsAfter(incident.creationTimeStamp, protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
		final Date protectionEnds = switch (protection.getRestrictionType()) {
			case sinceIncidentCreated -> defaultByCreationTime;
			case sinceIncidentUpdated -> DateUtil.nSecondsAfter(Optional.ofNullable(incident.editTimeStamp).orElse(incident.creationTimeStamp), protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
			case sinceEarliestIncidentMediaStart -> incident.clips.isEmpty() ? defaultByCreationTime : DateUtil.nSecondsAfter(earliest(incident.clips), protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
			case sinceLatestIncidentMediaStart -> incident.clips.isEmpty() ? defaultByCreationTime : DateUtil.nSecondsAfter(latest(incident.clips), protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
		};
		return ! DateUtil.isAfter(protectionEnds, timeOfConsideringDeletion);
	}
	
	/**
	 * Example: tags a and b with policies a = 1 day and b = 30 days since creation, on an incident
	 * created 10 days ago, give false because b still protects it. Tags without a policy entry are
	 * ignored.
	 */
	private boolean shouldDelete(IncidentSummary incident, List<String> values, Map<String, IncidentDeleteRestriction> policySet, int forecastDays) {
		// Every matched tag's restriction must allow deletion; the strictest tag wins. With no
		// matched tag, this returns false.
		return values.stream().anyMatch(policySet::containsKey) && policySet
						.entrySet()
						.stream()
						.filter(e -> values.contains(e.getKey()))
						.map(Entry::getValue)
						.noneMatch(p -> !shouldDeleteBasedOnRestriction(incident, p, forecastDays));
	}

	
	/**
	 * Sorts a copy so the incident's clip list keeps its order. Callers pass only non-empty lists,
	 * since get(0) would fail on an empty one.
	 */
	private Date earliest(List<IncidentClipRow> clips) {
		final ArrayList<IncidentClipRow> copyClips = new ArrayList<>(clips);
		copyClips.sort(Comparator.comparing(c -> c.startTimeStamp));
		return copyClips.get(0).startTimeStamp;
	}
	
	private Date latest(List<IncidentClipRow> clips) {
		final ArrayList<IncidentClipRow> copyClips = new ArrayList<>(clips);
		copyClips.sort(Comparator.comparing(c -> c.startTimeStamp));
		return copyClips.get(copyClips.size() - 1).startTimeStamp;
	}

	/**
	 * Strips the first "[" and every "]", splits on commas, then removes double quotes, trims each
	 * piece and drops empty ones. Example: ["a", "b c"] gives a and b c, and empty text gives an
	 * empty list.
	 */
	private List<String> toTags(String text) {
		return Arrays.stream(text.replaceFirst("\\[", "")
				  		  					   .replaceAll("\\]", "")
						  					   .split(","))		
							.map(s -> s.replaceAll("\"", "")
								  	   	  	   .trim())
							.filter(StringUtil::isNotEmptyIncludingWhitespace)
				  		  	.toList();
	}	


	
}
