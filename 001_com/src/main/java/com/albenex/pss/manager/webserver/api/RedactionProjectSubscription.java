/*
 * Keeps a feed subscription's list of redaction projects in step with the server. The first list
 * comes from the redaction logic, using the stored filter and result limit, and each project is
 * keyed by its numeric id. Status-change callbacks from the server listener go to objChanged.
 * Projects are tested against the filter and turned into DTOs here, and the changed DTOs and
 * removed ids are packed into a redaction-projects feed event.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaVisit;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectFilter;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.RedactionProjectAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.List;

public class RedactionProjectSubscription extends FeedLogicListSubscription<Long, RedactionProject, RedactionProjectAdto> implements PssServerListener.RedactionProjectListener {

	private final Logic logic;

	private final RedactionProjectFilter filter;

	private final CustomField incidentLabelField;

	private final Integer maxResults;

	private final PssVisit visit;

	public RedactionProjectSubscription(FeedController feed, Logic logic, boolean frozen, RedactionProjectFilter filter, CustomField incidentLabelField, Integer maxResults, PssVisit visit) {
		super(feed, frozen);
		this.logic = logic;
		this.filter = filter;
		this.incidentLabelField = incidentLabelField;
		this.maxResults = maxResults;
		this.visit = visit;
	}

	@Override
	protected List<RedactionProject> getList() {
		return logic.calipsaRedactionLogic().getRedactionProjects(filter, maxResults);
	}

	@Override
	protected Long getId(RedactionProject redactionProject) {
		return redactionProject.getId();
	}

	@Override
	protected Long getIdFromAdto(RedactionProjectAdto obj) {
		return obj.id;
	}

	@Override
	protected boolean matchesFilter(RedactionProject redactionProject) {
		// need a full incident
		redactionProject.setIncident(logic.getIncident(redactionProject.getIncident().getId()));
		// The filter runs only after the project's incident has been replaced with the one loaded
		// by id, so the project passed in is changed as a side effect.
		return filter.matches(redactionProject);
	}

	@Override
	protected RedactionProjectAdto createAdto(RedactionProject redactionProject) {
		CalipsaRedactionLogic calipsaRedactionLogic = logic.calipsaRedactionLogic();
		RedactionProject initialisedRedactionProject = calipsaRedactionLogic.getInitialisedRedactionProject(redactionProject.getId());
		// If the redaction logic returns an initialised project, the DTO gets its active progress,
		// a project URL built for this visit and an optional incident label. Otherwise a basic DTO
		// is built from the project passed in, with those extra fields left null.
		if (initialisedRedactionProject != null) {

			CalipsaVisit calipsaVisit = calipsaRedactionLogic.getCalipsaVisit(visit);
			initialisedRedactionProject.setProgress(calipsaRedactionLogic.getActiveRedactionProgress(redactionProject));
			String calipsaProjectUrl = calipsaRedactionLogic.buildCalipsaProjectUrl(redactionProject.getCalipsaWebUrl(), calipsaVisit);
			String incidentLabel = null;
			// The label is the value of the configured custom field, evaluated on the incident
			// with the visit's client bundle. It stays null when no field is configured or the
			// evaluation yields nothing.
			if (incidentLabelField != null) {
				Variant prop = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL).evaluate(initialisedRedactionProject.getIncident(), incidentLabelField, visit.getClientBundle());
				incidentLabel = prop == null ? null : prop.getText();
			}
			return RedactionProjectAdto.from(initialisedRedactionProject, calipsaProjectUrl, incidentLabel);
		} else {
			return new RedactionProjectAdto(redactionProject.getId(), redactionProject.getProjectId(), redactionProject.getProjectName(), redactionProject.getIncident().getId(), redactionProject.getOriginalClip().getId(), null, null, redactionProject.getProjectStatus(), null, null);
		}
	}

	@Override
	protected FeedEventAdto storeUpdatesInEvent(List<RedactionProjectAdto> statuses, List<Long> removedIds) {
		return new FeedEventAdto.RedactionProjects(statuses, removedIds);
	}

	@Override
	public void updateRedactionProjectStatus(RedactionProject redactionProject) {
		objChanged(redactionProject);
	}
}
