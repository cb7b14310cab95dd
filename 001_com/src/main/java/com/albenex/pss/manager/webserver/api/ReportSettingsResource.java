/*
 * REST endpoints for report settings and custom report schedules. Reads load schedules in
 * read-only contexts, and settings saves happen under a settings lock with an audit session.
 * Export turns client-supplied text into a timestamped file download. Import validates every
 * submitted date first, then reconciles the submitted schedules against stored ones by name in one
 * writable context, commits, and afterwards asks the scheduled-report logic to check for pending
 * jobs.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.CustomReportScheduleAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleImportResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleImportResponseScheduleAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.ScheduleDateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every endpoint needs the view permission; the endpoints that change data also declare the edit
 * permission.
 */
@PssPermissionRequired(PssPermission.REPORTS_SETTINGS_VIEW)
public class ReportSettingsResource extends PssSubResource {
	public ReportSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	@Path("customreport")
	public CustomReportScheduleAdto getCustomReportSchedule() {
		List<CustomReportSchedule> reportSchedules;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			reportSchedules = ctxt.db.customReportSchedules.findAll();
		}

		return new CustomReportScheduleAdto(reportSchedules);
	}

	@GET
	public ReportSettingsAdto getReportsConfig() {
		List<CustomReportSchedule> reportSchedules;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			reportSchedules = ctxt.db.customReportSchedules.findAll();
		}

		// The read-only flag is the inverse of the edit permission, so a viewer without edit
		// rights gets settings flagged as not editable.
		return new ReportSettingsAdto(
				getLogic().getSettings().get(),
				!hasPermission(PssPermission.REPORTS_SETTINGS_EDIT),
				reportSchedules);
	}

	@POST
	@PssPermissionRequired(PssPermission.REPORTS_SETTINGS_EDIT)
	public ReportSettingsAdto saveReportsConfig(ReportSettingsAdto adto) {
		// Validation runs before the settings lock is taken, so a bad request never holds the lock
		// and is answered with 400 and the message text.
		String validationFailure = validateReportsConfig(adto);
		if (validationFailure != null) {
			throw new WebApplicationException(
					Response.status(Response.Status.BAD_REQUEST).entity(validationFailure).build());
		}

		// The changes go to the copy from getNew, and updateSettings is passed the locked holder;
		// try-with-resources releases the lock even if the update throws.
		try (var lockedSettings = getLogic().getSettings().lockForUpdate()) {
			var set = lockedSettings.getNew();
			set.updateReportSettings(
					adto.reportsAutoDeleteMinAge,
					adto.scheduledReportTime,
					adto.pdfAuditLogOrganizationName,
					adto.reportsDownloadAsZip,
					adto.reportsDownloadAsCsv);
			getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
		}

		// Re-reads everything so the response shows the stored state, including the current
		// schedules.
		return getReportsConfig();
	}

	@POST
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("export")
	@PssPermissionRequired(PssPermission.REPORTS_SETTINGS_EDIT)
	public Response export(@FormParam("data") String data) {

		// A new SimpleDateFormat is built per call because that class is not thread-safe; the time
		// digits come before the day, month and year digits.
		DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
		Date date = new Date();
		String fileName = "custom-schedules-" + dateFormat.format(date) + ".json";

		// The posted data is passed through to the download unparsed, and the export is audited
		// with its own template type.
		return createFileDownloadResponse(data, fileName, AuditTemplateType.CUSTOM_REPORT_SCHEDULE_EXPORTED);
	}

	@PUT
	@Path("import")
	@PssPermissionRequired(PssPermission.REPORTS_SETTINGS_EDIT)
	public CustomScheduleImportResponseAdto importSchedules(List<CustomScheduleAdto> adtos) {
		// Every date of every schedule is checked before any database access, so one invalid date
		// rejects the whole import with nothing changed.
		adtos.forEach(adto -> adto.scheduleDates.forEach(scheduleDate -> {
			validateScheduledDate(adto.name, scheduleDate);
		}));

		CustomScheduleImportResponseAdto response = new CustomScheduleImportResponseAdto();
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			// Working copy: matched entries are removed, and whatever remains is created as new
			// schedules.
			List<CustomScheduleAdto> newAdtos = new ArrayList<>(adtos);

			// update or delete existing schedules present in the DB (based on name).
			var currentSchedules = ctxt.db.customReportSchedules.findAll();
			for (var customSchedule : currentSchedules) {

				CustomScheduleAdto matchingAdto = null;
				// The loop does not stop at the first name match, so if the import has duplicate
				// names, each match is applied in turn and the last one's configuration wins.
				for (CustomScheduleAdto adto : adtos) {
					if (StringUtil.areEqual(customSchedule.getName(), adto.name)) {
						// The reports that use this schedule get their next period end recomputed
						// against a transient schedule built from the import, with results
						// recorded in the response.
						var affectedSchedules = ctxt.db.scheduledReports.findAllByCustomSchedule(customSchedule);

						CustomReportSchedule newCustomReportSchedule = new CustomReportSchedule();
						newCustomReportSchedule.updateFromAdto(adto);
						getLogic().scheduledReportLogic().updateScheduleReportNextPeriodEnd(
								affectedSchedules,
								newCustomReportSchedule,
								response);
						// update the existing custom schedule with the new settings and attempts to
						// re-enable it
						customSchedule.setCustomReportConfiguration(newCustomReportSchedule.getCustomReportConfiguration());
						// Clearing the deletion timestamp revives a schedule that an earlier
						// import had marked deleted.
						customSchedule.setDeletionTimestamp(null);

						// remove the adto from the list of new adtos.
						newAdtos.remove(adto);
						matchingAdto = adto;
					}
				}

				// delete custom schedules in the DB that are not in the import file
				if (matchingAdto == null) {
					var affectedSchedules = ctxt.db.scheduledReports.findAllByCustomSchedule(customSchedule);

					// cannot delete a custom schedule that scheduled reports still use; report it instead
					if (!affectedSchedules.isEmpty()) {
						// Each in-use schedule name is reported only once.
						if (response.deleted.stream().noneMatch(x -> StringUtil.areEqual(x.name, customSchedule.getName()))) {
							response.deleted.add(new CustomScheduleImportResponseScheduleAdto(customSchedule.getName()));
						}
						// The schedule stays untouched and active, but it is still passed to
						// saveOrUpdateAll below.
						continue;
					}

					// mark the unused schedule for deletion
					customSchedule.setDeletionTimestamp(DateUtil.getNow());
				}
			}

			// save the updates
			ctxt.db.customReportSchedules.saveOrUpdateAll(currentSchedules);
			ctxt.db.customReportSchedules.saveOrUpdateAll(convertScheduleAdtoList(newAdtos));
			ctxt.commit();
		}

		// Runs after the context is closed, so the job check sees the committed schedules.
		getLogic().scheduledReportLogic().checkScheduledReportsForPendingJobs();
		return response;
	}

	/**
	 * Months are checked first because the day limit depends on a valid month. Day limits use a
	 * leap year, so month 2 day 29 passes and day 30 fails.
	 */
	private static void validateScheduledDate(String name, ScheduleDateAdto datePair) {
		if (datePair.startMonth < 1 || datePair.startMonth > 12) {
			throw badRequest("A start month of " + name + " is invalid");
		}
		if (datePair.endMonth < 1 || datePair.endMonth > 12) {
			throw badRequest("An end month of " + name + " is invalid");
		}

		int lastDayOfStartMonth = DateUtil.getLastDayOfMonth(datePair.startMonth, DateUtil.LEAP_YEAR);
		if (datePair.startDay < 1 || datePair.startDay > lastDayOfStartMonth) {
			throw badRequest("A start day of " + name + " is invalid");
		}
		int lastDayOfEndMonth = DateUtil.getLastDayOfMonth(datePair.endMonth, DateUtil.LEAP_YEAR);
		if (datePair.endDay < 1 || datePair.endDay > lastDayOfEndMonth) {
			throw badRequest("An end day of " + name + " is invalid");
		}
	}

	/**
	 * Each imported schedule becomes a fresh entity; an empty input gives an empty list.
	 */
	private static List<CustomReportSchedule> convertScheduleAdtoList(List<CustomScheduleAdto> adtoSchedules) {
		List<CustomReportSchedule> customSchedules = new ArrayList<>();
		adtoSchedules.forEach(schedule -> {
			CustomReportSchedule newSchedule = new CustomReportSchedule();
			newSchedule.updateFromAdto(schedule);
			customSchedules.add(newSchedule);
		});

		return customSchedules;
	}

	/**
	 * Returns null when valid, otherwise the error text; zero is an allowed minimum age.
	 */
	private String validateReportsConfig(ReportSettingsAdto adto) {
		if (adto.reportsAutoDeleteMinAge < 0) {
			return "reportsAutoDeleteMinAge must be >= 0";
		}
		return null;
	}
}
