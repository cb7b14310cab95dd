package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Deletes incidents by arbitrary category. These are defined by custom fields that can be
 * assigned by tag list (which is a set of named flags that can be included
 * in incident) or by enumeration (a single encoded value from a list)
 * 
 * We use db sorts and searches as well as some post processing using business logic because some
 * category behaviours (e.g. tag list) are not well suited to db search.
 * 
 */
public class AutoDeleteIncidentsByCategory implements IncidentDeletionFinder {

	private static final Log LOG = Log.makeLog();
	private final UiBundle.Accessor uiBundle;
	
	/**
	 * Constructor
	 * @param uiBundle language bundle for filter and error messages
	 */
	public AutoDeleteIncidentsByCategory(UiBundle.Accessor uiBundle) {
		this.uiBundle = uiBundle;
	}
	
	/* (non-Javadoc)
	 * @see com.albenex.pss.manager.logic.incidents.IncidentDeletionFinder#findIncidentsToDelete(com.albenex.pss.manager.model.filesystem.DeletionPolicy, com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams)
	 */
	@Override
	public List<IncidentSummary> findIncidentsToDelete(DeletionPolicy policy, FindDeleteParams params) {
		try {
			// The category is looked up by the name stored on the policy; an empty result means
			// the policy names a field absent from the current set.
			final Optional<CustomField> customCategoryField = params.getCustomField(policy.getSelectedIncidentCategory());
			if (customCategoryField.isEmpty()) {
				// The joined list is built from the empty lookup result, so it is always blank in
				// this message.
				LOG.warn(
						"Deletion policy was configured for a non-existent custom field (\"%s\") not found in custom fields set (%s) - no incidents will be deleted",
						policy.getSelectedIncidentCategory(),
						customCategoryField.stream().map(CustomField::getName).collect(Collectors.joining(", ")));
				return Collections.emptyList();
			}
			// Any ExpressionException raised while building filters lands below and yields no
			// deletions rather than a partial list.
			return doGetDeleteByCategory(policy, params, customCategoryField.get());
		} catch (ExpressionException e) {
			LOG.error(e, "Failure parsing filter expression, returning empty result set");
			return Collections.emptyList();
		}
	}

	private List<IncidentSummary> doGetDeleteByCategory(DeletionPolicy policy, FindDeleteParams params, CustomField category)
			throws ExpressionException {
		// Only tag list and enumeration fields can categorise incidents; any other type deletes
		// nothing.
		if (!(category.isTagList() || category.isEnumeration())) {
			// we should never get here.
			LOG.error("Deletion policy was configured to use an invalid type (%s) of custom field for category (%s)",
					category.getValueType(), category.getName());
			return Collections.emptyList();
		}
		// Tag lists need per-incident post filtering, so they use a different finder than
		// enumerations.
		final FindForCategoryDeletion finder = category.isTagList() ? new AutoDeleteIncidentsByCategoryTaglist(uiBundle)
																: new AutoDeleteIncidentsByCategoryDropdown(uiBundle);
		return finder.findIncidentsForDeletion(params, 
												category, 
												policy.getIncidentDeletionPolicyForSelectedCategory(),
												policy.getDefaultIncidentDeletionPolicyForSelectedCategory());
	}
	

}
