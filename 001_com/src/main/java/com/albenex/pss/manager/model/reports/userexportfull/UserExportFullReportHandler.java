/*
 * Builds a multi-section CSV export of users and groups for a report job. createReport wraps
 * doReport with progress messages and marks the job either ready, with CSV as its only format, or
 * failed. doReport opens a read-only database context and a CSV writer, parses the job's JSON
 * config, and passes both to userExportFull. userExportFull loads users and groups with one query,
 * then writes the user, group, roles, relationships and optional Wi-Fi sections in that fixed
 * order to the same writer. Each section starts with a localized title row and header row, and
 * flushes and reports progress every 1000 entries.
 */
package com.albenex.pss.manager.model.reports.userexportfull;

import com.albenex.pss.i18n.UiBundle.Accessor;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.logic.report.ReportThread.ReportSession;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SignalThreshold;
import com.albenex.pss.manager.model.StaticIpAddressConfig;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportJob.ReportFormat;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserType;
import com.albenex.pss.manager.model.users.PssUserOrGroup.SortBy;
import com.albenex.pss.manager.webserver.api.dto.UserExportFullReportConfigAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;

public class UserExportFullReportHandler extends ReportHandler
{
	private static final Log LOG = Log.makeLog();
	/**
	 * Used only to turn the job's JSON config string into a UserExportFullReportConfigAdto.
	 */
	private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

	/**
	 * Catches every Throwable, including the Error that the section methods throw when a flush
	 * fails, and records it with reportFailed instead of propagating it. The same job object is
	 * returned whether it succeeded or failed.
	 */
	@Override public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportSession session, Logic logic)
	{
		session.progressChanged(null, "Initialising...");
		
		try
		{
			session.progressChanged(null, "Writing out report...");
			
			long start = System.currentTimeMillis();
			doReport(job, reportDir, session, logic);
			// Integer division gives whole seconds, so a 2500 ms run logs as 2s.
			LOG.info("Users report completed in %ss", (System.currentTimeMillis() - start) / 1000);
			
			// Only CSV is offered because doReport writes nothing except through the CSVWriter.
			job.setAvailableFormats(ReportFormat.CSV);
			job.reportReady();
		}
		catch (Throwable t)
		{
			LOG.error(t, "Error creating report");
			job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
		}
		
		return job;
	}

	private void doReport(ReportJob job, ReportFileStore reportDir, ReportSession session, Logic logic) throws IOException
	{
		// Try-with-resources closes the writer and then the context, in reverse order of opening,
		// even when the export throws.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext(); CSVWriter writer = createCsvWriter(reportDir, job))
		{
			// Of the parsed config, only showWifiNetworks is read.
			UserExportFullReportConfigAdto config = GSON.fromJson(job.getConfig(), UserExportFullReportConfigAdto.class);
			
			// fromReport is always true on this path, so each entry's roles go into one
			// comma-joined cell.
			userExportFull(ctxt, writer, session, config.showWifiNetworks, true, logic);
		}
	}

	/**
	 * Writes into a writer and context owned by the caller and closes neither. session may be
	 * null, in which case progress messages are skipped. fromReport selects the layout of the
	 * roles section.
	 */
	public void userExportFull(PssHibernateThreadContext ctxt, CSVWriter writer, ReportSession session, boolean showWifi, boolean fromReport, Logic logic)
	{		
		// One query supplies every section, requested sorted by username. The filtered lists below
		// keep that order.
		List<PssUserOrGroup> usersAndGroups = ctxt.db.pssUsersAndGroups.getPssUsersOrGroups(null, false, false, true, SortBy.USERNAME, true);
		// Entries of any type other than USER or GROUP are left out of the user and group
		// sections. They still appear in the roles, relationships and Wi-Fi sections, which use
		// the full list.
		List<PssUserOrGroup> users = usersAndGroups.stream().filter(ug -> ug.getType() == PssUserType.USER).collect(Collectors.toList());
		List<PssUserOrGroup> groups = usersAndGroups.stream().filter(ug -> ug.getType() == PssUserType.GROUP).collect(Collectors.toList());

		Accessor uiBundle = logic.getServerBundle();
		UserSection(users, writer, session, uiBundle);
		GroupSection(groups, writer, session, uiBundle);
		// The remaining sections take the combined list, so users and groups are interleaved in
		// query order rather than grouped by type.
		RolesSection(usersAndGroups, writer, session, fromReport, uiBundle);
		RelationshipsSection(usersAndGroups, writer, session, uiBundle);
		// When showWifi is false, the Wi-Fi section is left out entirely, including its title and
		// header rows.
		if (showWifi)
			WifisSection(usersAndGroups, writer, session, uiBundle);	

		try
		{
			writer.flush();
		}
		catch (IOException iox)
		{
			// The IOException is rethrown as an unchecked Error because this method declares no
			// checked exceptions. When called from createReport, that Error ends up as a failed
			// job.
			throw new Error("Error flushing CSV writer", iox);
		}
	}

	/**
	 * Writes a title row, a ten-column header row, then one row per user with values in the same
	 * column order as the header.
	 */
	private void UserSection(List<PssUserOrGroup> users, CSVWriter writer, ReportSession session, Accessor uiBundle) 
	{
		writer.writeNext(new String[] { uiBundle.getString(Key.ReportUserExportFullUserSection) });
		writer.writeNext(new String[] { 
				uiBundle.getString(Key.ReportUsername), 
				uiBundle.getString(Key.ReportDisplayName), 
				uiBundle.getString(Key.ReportUserExportFullEnabled), 
				uiBundle.getString(Key.ReportUserExportFullEmail), 
				uiBundle.getString(Key.ReportUserExportFullEmailNotifications), 
				uiBundle.getString(Key.ReportUserExportFullMobile),
				uiBundle.getString(Key.ReportUserExportFullMobileNotifications),
				uiBundle.getString(Key.ReportUserExportFullTouchAssignId),
				uiBundle.getString(Key.ReportUserExportFullAuthenticationId),
				uiBundle.getString(Key.ReportUserExportFullUserProperty) 
		});
		
		// Counts entries processed in this section only. Every section keeps its own counter, so
		// progress messages restart at 1000 in each section.
		MutableInt processed = new MutableInt();
		for (PssUserOrGroup row : users) // TODO limit to pss users only?
		{
			processed.increment();
			// Enabled is always written as "true" or "false". The two notification flags become
			// "true" or a null cell, so a false flag leaves its cell blank rather than writing
			// "false".
			writer.writeNext(new String[] { 
					row.getUsername(), 
					row.getDisplayName(), 
					row.isEnabled() + "", 
					row.getEmail(), 
					row.isEmailNotification() ? row.isEmailNotification() + "" : null, 
					row.getMobile(),
					row.isMobileNotification() ? row.isMobileNotification() + "" : null,
					row.getRfidId(),
					row.getAuthenticationId(),
					row.getUserProperty() 
			});
			
			// Fires after the 1000th, 2000th and later entries. A section with 999 entries never
			// flushes here, and the final flush in userExportFull writes out the remainder.
			if ((processed.intValue() % 1000) == 0)
			{
				try
				{
					writer.flush();
				}
				catch (IOException iox)
				{
					throw new Error("Error flushing CSV writer", iox);
				}
					
				if (session != null)
					session.progressChanged(null, "Processed " + processed + " rows...");
			}
		}
	}
	
	/**
	 * Writes a two-column section, taking each group's name from getUsername.
	 */
	private void GroupSection(List<PssUserOrGroup> groups, CSVWriter writer, ReportSession session, Accessor uiBundle) 
	{
		writer.writeNext(new String[] { uiBundle.getString(Key.ReportUserExportFullGroupSection) });
		writer.writeNext(new String[] { 
				uiBundle.getString(Key.ReportUserExportFullGroupName),
				uiBundle.getString(Key.ReportUserExportFullDisplayName) });

		MutableInt processed = new MutableInt();
		for (PssUserOrGroup row : groups) // TODO limit to pss users only?
		{
			processed.increment();
			writer.writeNext(new String[] { 
					row.getUsername(), 
					row.getDisplayName() });
			
			if ((processed.intValue() % 1000) == 0)
			{
				try
				{
					writer.flush();
				}
				catch (IOException iox)
				{
					throw new Error("Error flushing CSV writer", iox);
				}
					
				if (session != null)
					session.progressChanged(null, "Processed " + processed + " rows...");
			}
		}
	}
	
	/**
	 * With fromReport true, each entry gives a two-cell row, for example a user with roles A and B
	 * gives the cells username and "A,B". With fromReport false, each role gets its own cell after
	 * the username, so row widths vary and an entry with no roles gives a one-cell row.
	 */
	private void RolesSection(List<PssUserOrGroup> tempUsersAndGroups, CSVWriter writer, ReportSession session, boolean fromReport, Accessor uiBundle)
	{
		writer.writeNext(new String[] { uiBundle.getString(Key.ReportUserExportFullRolesSection) });
		writer.writeNext(new String[] { 
				uiBundle.getString(Key.ReportUserExportFullUserOrGroup),
				uiBundle.getString(Key.ReportUserExportFullRoleName) });

		MutableInt processed = new MutableInt();
		for (PssUserOrGroup row : tempUsersAndGroups) // TODO limit to pss users only?
		{
			processed.increment();
			
			List<String> temp = new ArrayList<>();
			temp.add(row.getUsername());

			if (fromReport)
			{
				// all roles joined into a single comma separated cell
				temp.add(row.getRoles().stream().map(PssRole::getName).collect(Collectors.joining(",")));
			}
			else
			{
				for (PssRole role : row.getRoles())
					temp.add(role.getName());
			}
			
			// The inner toArray already builds the full String array, and the outer call copies
			// the same contents into it, so the row holds exactly the collected cells.
			writer.writeNext(temp.toArray(temp.toArray(new String[0])));
			if ((processed.intValue() % 1000) == 0)
			{
				try
				{
					writer.flush();
				}
				catch (IOException iox)
				{
					throw new Error("Error flushing CSV writer", iox);
				}
					
				if (session != null)
					session.progressChanged(null, "Processed " + processed + " rows...");
			}
		}
	}

	/**
	 * Writes one row for each related user or group, with a fixed, untranslated relationship label
	 * in the middle column. An entry with no relationships writes nothing but still counts toward
	 * the 1000-entry flush interval.
	 */
	private void RelationshipsSection(List<PssUserOrGroup> usersAndGroups, CSVWriter writer, ReportSession session, Accessor uiBundle) 
	{
		writer.writeNext(new String[] { uiBundle.getString(Key.ReportUserExportFullRelationshipsSection) });
		writer.writeNext(new String[] { 
				uiBundle.getString(Key.ReportUserExportFullUserOrGroup1),
				uiBundle.getString(Key.ReportUserExportFullRelationship),
				uiBundle.getString(Key.ReportUserExportFullUserOrGroup2) });

		MutableInt processed = new MutableInt();
		for (PssUserOrGroup row : usersAndGroups) // TODO limit to pss users only?
		{
			processed.increment();
			
			// The five loops always run in the same order, so one entry's rows are grouped as
			// memberof, autoshare, videoshare, incidentshare and then supervises.
			for (PssUserOrGroup userOrGroupName : row.getUserGroups())
				writer.writeNext(new String[] { row.getUsername(), "memberof", userOrGroupName.getUsername() });
			
			for (PssUserOrGroup userOrGroupName : row.getAutoShareWithUsers())
				writer.writeNext(new String[] { row.getUsername(), "autoshare", userOrGroupName.getUsername() });
			
			for (PssUserOrGroup userOrGroupName : row.getCreateVideoSharesFor())
				writer.writeNext(new String[] { row.getUsername(), "videoshare", userOrGroupName.getUsername() });
			
			for (PssUserOrGroup userOrGroupName : row.getCreateIncidentSharesFor())
				writer.writeNext(new String[] { row.getUsername(), "incidentshare", userOrGroupName.getUsername() });
			
			for (PssUserOrGroup userOrGroupName : row.getSupervisedUsers())
				writer.writeNext(new String[] { row.getUsername(), "supervises", userOrGroupName.getUsername() });
			
			
			// The counter counts entries, not written rows, so one entry with many relationships
			// can add many rows between flushes.
			if ((processed.intValue() % 1000) == 0)
			{
				try
				{
					writer.flush();
				}
				catch (IOException iox)
				{
					throw new Error("Error flushing CSV writer", iox);
				}
					
				if (session != null)
					session.progressChanged(null, "Processed " + processed + " rows...");
			}
		}
	}
	
	/**
	 * Writes one row for each Wi-Fi network of each user or group, with 17 cells that match the 17
	 * header columns in order.
	 */
	private void WifisSection(List<PssUserOrGroup> usersAndGroups, CSVWriter writer, ReportSession session, Accessor uiBundle) 
	{
		writer.writeNext(new String[] { uiBundle.getString(Key.ReportUserExportFullWifisSection) });
		writer.writeNext(new String[] { 
				uiBundle.getString(Key.ReportUserExportFullUserOrGroup),
				uiBundle.getString(Key.ReportUserExportFullSsid),
				uiBundle.getString(Key.ReportUserExportFullSecurityType),
				uiBundle.getString(Key.ReportUserExportFullIdentity),
				uiBundle.getString(Key.ReportUserExportFullPasswordOrKey),
				uiBundle.getString(Key.ReportUserExportFull24HzOnly),
				uiBundle.getString(Key.ReportUserExportFull5HzOnly),
				uiBundle.getString(Key.ReportUserExportFullUseStaticIp),
				uiBundle.getString(Key.ReportUserExportFullIp),
				uiBundle.getString(Key.ReportUserExportFullNetworkMask),
				uiBundle.getString(Key.ReportUserExportFullGateway),
				uiBundle.getString(Key.ReportUserExportFullDnsServer1),
				uiBundle.getString(Key.ReportUserExportFullDnsServer2),
				uiBundle.getString(Key.ReportUserExportFullSignalThreshold),
				uiBundle.getString(Key.ReportUserExportFullSignalPercent),
				uiBundle.getString(Key.ReportUserExportFullSignalThresholdTime),
				uiBundle.getString(Key.ReportUserExportFullHiddenNetwork) });

		MutableInt processed = new MutableInt();
		for (PssUserOrGroup row : usersAndGroups) 
		{
			processed.increment();
			
			List<WifiNetworkWithStaticIp> wifiNetworks = row.getWifiNetworks();
			for (WifiNetworkWithStaticIp wifi : wifiNetworks)
			{
				WifiNetwork wifiNetwork = wifi.getWifiNetwork();
				StaticIpAddressConfig staticIP = wifi.getStaticIpAddressConfig();
				// With no static IP config, the use-static-IP cell is "false" and the five address
				// cells are null. The signal threshold cells follow the same rule.
				boolean isStaticIPPresent = staticIP != null;
				SignalThreshold signalThreshold = wifiNetwork.getSignalThreshold();
				boolean isSignalThresholdPresent = signalThreshold != null;
				writer.writeNext(new String[] { 
						row.getUsername(),
						wifiNetwork.toString(), 
						wifiNetwork.getSecurity().toString(), // should this be translated?
						wifiNetwork.getAuthIdentity(),
						wifiNetwork.getKeyText(), 
						wifiNetwork.getIgnore24xxMhz() + "", 
						wifiNetwork.getIgnore5xxxMhz() + "", 
						isStaticIPPresent + "", // use static ip address
						isStaticIPPresent ? staticIP.getIp().getHostAddress() : null, // ip
						isStaticIPPresent ? staticIP.getMask().getHostAddress() : null, // network mask
						isStaticIPPresent ? staticIP.getGateway().getHostAddress() : null, // gateway
						isStaticIPPresent ? staticIP.getDnsServer1().getHostAddress() : null, // dns server 1
						isStaticIPPresent ? staticIP.getDnsServer2().getHostAddress() : null, // dns server 2
						isSignalThresholdPresent + "", // enable signal threshold
						isSignalThresholdPresent ? signalThreshold.getSignal_percent() + "" : null, // signal threshold
						isSignalThresholdPresent ? signalThreshold.getTime_s() + "" : null, // signal threshold wait time
						wifiNetwork.isHidden() + ""
						});
			}
			
			// As in the other sections, the interval counts users and groups, not network rows.
			if ((processed.intValue() % 1000) == 0)
			{
				try {
					writer.flush();
				} catch (IOException iox) {
					throw new Error("Error flushing CSV writer", iox);
				}
					
				if (session != null)
					session.progressChanged(null, "Processed " + processed + " rows...");
			}
		}
	}

	/**
	 * Returns a fixed estimate of 1000, whatever the job or the number of users and groups.
	 */
	@Override public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic)
	{
		return 1000;
	}
}
