/*
 * Selection criteria for redaction projects. matches checks them in memory: every criterion that
 * is set must hold, and null or empty criteria are skipped. The Builder fills the criteria and
 * keeps the owned, shared and supervised flags to itself. On build it turns those flags and the
 * permission provider into the incident visibility rule; without a provider, the default
 * visibility stays. createAuditString writes out the criteria that are set as key-value text for
 * the audit log.
 */
package com.albenex.pss.manager.model.calipsa;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class RedactionProjectFilter {

	public Long incidentId;
	public List<String> calipsaProjectIds;
	public List<PssUserOrGroup> owners;
	/**
	 * Stays in effect when the Builder has no permission provider.
	 */
	public OwnedItemVisibility visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;
	public String redactionProjectName;
	public String projectGroup;
	public Set<ProjectStatus> redactionProjectStatuses;
	public UiBundle.Accessor accessor;
	public CustomFieldSet customFieldSet;
	public CustomField incidentLabelField;
	public String incidentLabel;

	public boolean matches(RedactionProject redactionProject) {
		// A null list skips this check, but an empty list rejects every project.
		if (calipsaProjectIds != null) {
			if (!calipsaProjectIds.contains(redactionProject.getProjectId())) return false;
		}
		if (owners != null) {
			if (!owners.contains(redactionProject.getOwner())) return false;
		}
		// Applied to the project's incident rather than the project, so a project passes only when
		// its incident is visible.
		if (!visibility.isItemVisible(redactionProject.getIncident(), false, false)) return false;
		if (incidentId != null) {
			if (!incidentId.equals(redactionProject.getIncident().getId())) return false;
		}
		// The name is matched case-insensitively after the glob is converted to a LIKE pattern. An
		// empty name skips the check.
		if (!StringUtil.isEmpty(redactionProjectName)) {
			if (!SqlUtil.sqlIlike(redactionProject.getProjectName(), SqlUtil.globToLike(redactionProjectName))) return false;
		}
		if (!StringUtil.isEmpty(projectGroup)) {
			if (!SqlUtil.sqlIlike(redactionProject.getProjectGroup(), SqlUtil.globToLike(projectGroup))) return false;
		}
		if (redactionProjectStatuses != null) {
			if (!redactionProjectStatuses.contains(redactionProject.getProjectStatus())) return false;
		}
		// Relies on customFieldSet and incidentLabelField being set along with incidentLabel, as
		// withIncidentLabel does.
		if (incidentLabel != null) {
			if (!customFieldSet.matches(redactionProject.getIncident(), incidentLabelField, makeIncidentLabelValue(), accessor)) return false;
		}
		return true;
	}

	/**
	 * Wraps the label in % so that it matches as a substring. For example, "gate" becomes
	 * "%gate%", and "%gate" only gains the trailing % to become "%gate%".
	 */
	public Variant.Pair makeIncidentLabelValue() {
		if (incidentLabel == null) return null;
		String filterValue = incidentLabel;
		if (!filterValue.startsWith("%")) filterValue = "%" + filterValue;
		if (!filterValue.endsWith("%")) filterValue = filterValue + "%";
		return new Variant.Pair(Variant.text(filterValue), null);
	}

	public static class Builder {

		/**
		 * May be null, in which case build keeps the filter's default visibility.
		 */
		private final UserPermissionProvider visibilityProvider;
		private final RedactionProjectFilter filter;
		/**
		 * These three flags feed only the visibility rule in build and the audit string; matches
		 * never reads them.
		 */
		private boolean owned;
		private boolean shared;
		private boolean supervised;

		public Builder(UserPermissionProvider visibilityProvider, UiBundle.Accessor accessor) {
			this.visibilityProvider = visibilityProvider;
			filter = new RedactionProjectFilter();
			filter.accessor = accessor;
		}

		public Builder withIncidentId(Long incidentId) {
			filter.incidentId = incidentId;
			return this;
		}

		public Builder withOwners(List<PssUserOrGroup> owners) {
			filter.owners = owners;
			return this;
		}

		/**
		 * The trimmed value is what matches tests for emptiness. createAuditString logs it
		 * whenever it is non-null, even if it is blank.
		 */
		public Builder withRedactionProjectName(String redactionProjectName) {
			filter.redactionProjectName = StringUtil.trimToEmpty(redactionProjectName);
			return this;
		}

		public Builder withProjectGroup(String projectGroup) {
			filter.projectGroup = StringUtil.trimToEmpty(projectGroup);
			return this;
		}

		public Builder withRedactionProjectStatuses(Set<ProjectStatus> redactionProjectStatuses) {
			filter.redactionProjectStatuses = redactionProjectStatuses;
			return this;
		}

		public Builder withIncidentLabel(CustomFieldSet cfSet, CustomField incidentLabelField, String value) {
			filter.customFieldSet = cfSet;
			filter.incidentLabelField = incidentLabelField;
			filter.incidentLabel = value;
			return this;
		}

		public Builder withOwned(boolean owned) {
			this.owned = owned;
			return this;
		}

		public Builder withShared(boolean shared) {
			this.shared = shared;
			return this;
		}

		public Builder withSupervised(boolean supervised) {
			this.supervised = supervised;
			return this;
		}

		/**
		 * LinkedHashMap keeps the keys in the order they are added. The three flag entries carry
		 * null values, so they record only that the flag was set.
		 */
		public String createAuditString() {
			LinkedHashMap<String, String> args = new LinkedHashMap<>();
			if (!CollectionUtil.isEmpty(filter.calipsaProjectIds)) {
				args.put("projectIds", String.join(",", filter.calipsaProjectIds));
			}
			if (!CollectionUtil.isEmpty(filter.owners)) {
				List<String> ownerNames = filter.owners.stream().map(PssUserOrGroup::toString).toList();
				args.put("owners", String.join(", ", ownerNames));
			}
			if (filter.redactionProjectName != null) {
				args.put("redactionProjectName", filter.redactionProjectName);
			}
			if (filter.projectGroup != null) {
				args.put("projectGroup", filter.projectGroup);
			}
			if (filter.redactionProjectStatuses != null) {
				args.put("redactionProjectStatus", String.join(", ", filter.redactionProjectStatuses.stream().map(Enum::name).toList()));
			}
			if (filter.incidentLabel != null) {
				args.put("incidentLabel", filter.incidentLabel);
			}
			if (owned) {
				args.put("myRedactionProjects", null);
			}
			if (shared) {
				args.put("sharedRedactionProjects", null);
			}
			if (supervised) {
				args.put("supervisedRedactionProjects", null);
			}
			return StringUtil.createKeyValueAuditString(args);
		}

		/**
		 * Returns the same filter instance on every call, so later with-calls still change it.
		 * Visibility is computed from the flags as they stand at this call.
		 */
		public RedactionProjectFilter build() {
			if (visibilityProvider != null) {
				filter.visibility = IncidentFilter.getPermittedIncidentVisibility(visibilityProvider, true, false, owned, shared, supervised);
			}
			return filter;
		}
	}
}
