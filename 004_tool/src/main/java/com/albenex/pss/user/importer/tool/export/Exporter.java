package com.albenex.pss.user.importer.tool.export;

import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.WebApiService;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.writers.CSVWriter;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * 
 * Used to handle the intake of user or group data to export.
 */
public class Exporter {
	/** Used to invoke video manager related services. */
	private final WebApiService webApiClient;
	/** Holds the current state of the User Import Tool run */
	private final State userImportState;

	/** Log instance used by this class.*/
	private static final Log LOG = Log.makeLog();

	/** The file name used for a users export in split mode. */
	private static final String USERS_FILENAME = "users.csv";
	/** The file name used for a groups export in split mode. */
	private static final String GROUPS_FILENAME = "groups.csv";
	/** The file name used for a roles export in split mode. */
	private static final String ROLES_FILENAME = "roles.csv";
	/** The file name used for a relationships export in split mode. */
	private static final String RELATIONSHIPS_FILENAME = "relationships.csv";

	/**
	 * Full constructor for the Exporter object.
	 *
	 * @param webApiClient
	 *            The server web API client.
	 * @param userImportState
	 *            The current state of the User Import Tool run.
	 */
	public Exporter(final WebApiService webApiClient, final State userImportState) {
		this.webApiClient = webApiClient;
		this.userImportState = userImportState;
	}

	/**
	 * Handles processing of user or group names passed in from stored data.
	 * 
	 * @param exportOptions
	 *            The export style followed by the output file name.
	 */
	public void processUsersOrGroupsToExport(final String[] exportOptions)
			throws Exception {
		// An unknown style makes valueOf throw IllegalArgumentException; any
		// IllegalArgumentException from the steps below is also caught and reported as an
		// unsupported option.
		try {
			// Matching ignores case: "split", "Split" and "SPLIT" all select SPLIT.
			final ExportStyle exportStyle = ExportStyle.valueOf(exportOptions[0].toUpperCase());

			String fileName = exportOptions[1];
			// The extension is added only when missing, so "out" becomes "out.csv" and "out.csv"
			// is kept as given.
			fileName = fileName.endsWith(".csv") ? fileName : fileName + ".csv";
			// Checked before the server is queried, so an existing output stops the run before any
			// data is fetched.
			validateFile(exportStyle, fileName);

			final List<UserOrGroup> vmUsersGroups = webApiClient.getUserGroupList();
			// An empty server list writes no file at all, not even headers.
			if (vmUsersGroups.isEmpty()) {
				return;
			}

			LOG.info("Exporting VideoManager data using: '" + exportStyle + "'.");
			switch (exportStyle) {
			case SINGLE:
				writeSingleFile(fileName, vmUsersGroups);
				break;
			case SECTIONED:
				writeSectionedFile(fileName, vmUsersGroups);
				break;
			case SPLIT:
				writeSplitFiles(fileName, vmUsersGroups);
				break;
			}
		} catch (final IllegalArgumentException e) {
			userImportState.getUserImportReport().getUserImportError().addError(
					"Export option '" + exportOptions[0] + "' is not supported. User Import Tool cannot continue.",
					true);
		}
	}

	/**
	 * Used to check if a file already exists.
	 * 
	 * @param exportStyle
	 *            The export style used.
	 * @param filePath
	 *            The path used for the exported file.
	 */
	private void validateFile(final ExportStyle exportStyle, final String filePath) {
		if (exportStyle != ExportStyle.SPLIT) {
			checkFileExists(filePath);
		} else {
			// In split mode the file name only names a folder: "exports/out.csv" gives the folder
			// "exports/out" holding the four fixed files.
			final String parentDir = FilenameUtils.getFullPath(filePath) == null ? "" : FilenameUtils.getFullPath(filePath);
			final String folderName = parentDir + FilenameUtils.getBaseName(filePath);
			checkFileExists(Path.of(folderName, USERS_FILENAME).toString());
			checkFileExists(Path.of(folderName, GROUPS_FILENAME).toString());
			checkFileExists(Path.of(folderName, ROLES_FILENAME).toString());
			checkFileExists(Path.of(folderName, RELATIONSHIPS_FILENAME).toString());
		}
	}

	/**
	 * Checks if a file exists within the defined file system.
	 * 
	 * @param filePath
	 *            The file to check.
	 */
	private void checkFileExists(String filePath) {
		// Missing parent folders are created even when the check then fails, so a rejected run can
		// leave empty folders behind.
		final File exportFile = new File(filePath);
		File parentFile = exportFile.getParentFile();
		if(parentFile != null) {
			parentFile.mkdirs();
		}
		// An existing file is a forced failure, so exports never overwrite an earlier file.
		if (exportFile.exists() && !exportFile.isDirectory()) {
			userImportState.getUserImportReport().getUserImportError()
					.addError("File '" + filePath + "' already exists or is a directory.", true);
		}
	}

	/**
	 * Writes out a single output file.
	 * 
	 * @param fileName
	 *            The name of the output file.
	 * @param vmUsersGroups
	 *            The set of user or groups to export to the single file.
	 */
	private void writeSingleFile(final String fileName,
		final List<UserOrGroup> vmUsersGroups) {
		// Column order here must match the value order in each row below.
		final String[] headers = {"type", "username", "displayname", "enabled", "email", "emailnotifications",
				"mobile", "mobilenotifications", "touchassignid", "authenticationid", "userproperty", "rolename",
				"memberof", "autoshare", "videoshare", "incidentshare", "supervises"};

		final List<String[]> data = vmUsersGroups.stream()
				.map(userOrGroup -> new String[] {userOrGroup.getType().toString(), userOrGroup.getUserName(),
						userOrGroup.getDisplayName(), userOrGroup.getEnabled() == null ? "false"
								: Boolean.toString(userOrGroup.getEnabled()),
						userOrGroup.getEmail(), userOrGroup.getEmailNotification() == null ? null
								: Boolean.toString(userOrGroup.getEmailNotification()),
						userOrGroup.getMobile(), userOrGroup.getMobileNotification() == null ? null
								: Boolean.toString(userOrGroup.getMobileNotification()),
						userOrGroup.getRfidId(), userOrGroup.getAuthenticationId(), userOrGroup.getUserProperty(),
						userOrGroup.getRoles().stream().map(Role::getName).collect(Collectors.joining(",")),
						userOrGroup.getGroups().stream().map(UserOrGroupName::getName)
								.collect(Collectors.joining(",")),
						userOrGroup.getAutoShareWithUsers().stream().map(UserOrGroupName::getName)
								.collect(Collectors.joining(",")),
						userOrGroup.getCreateVideoSharesFor().stream().map(UserOrGroupName::getName)
								.collect(Collectors.joining(",")),
						userOrGroup.getCreateIncidentSharesFor().stream().map(UserOrGroupName::getName)
								.collect(Collectors.joining(",")),
						userOrGroup.getSupervisedUsers().stream().map(UserOrGroupName::getName)
								.collect(Collectors.joining(","))})
				.collect(Collectors.toList());

		CSVWriter.writeOutputFile(headers, data, fileName);
	}

	/**
	 * Writes out a single output file.
	 * 
	 * @param fileName
	 *            The name of the output file.
	 * @param vmUsersGroups
	 *            The set of user or groups to export to the sectioned file.
	 */
	private void writeSectionedFile(final String fileName,
		final List<UserOrGroup> vmUsersGroups) {
		final List<String[]> sectionedData = new LinkedList<>();

		// Each section marker is a one-cell row placed just before that section's own header row.
		sectionedData.add(new String[] {"[USERS]"});
		sectionedData.addAll(buildUsersData(vmUsersGroups));

		sectionedData.add(new String[] {"[GROUPS]"});
		sectionedData.addAll(buildGroupsData(vmUsersGroups));

		sectionedData.add(new String[] {"[ROLES]"});
		sectionedData.addAll(buildRolesData(vmUsersGroups));

		sectionedData.add(new String[] {"[RELATIONSHIPS]"});
		sectionedData.addAll(buildRelationshipsData(vmUsersGroups));

		// No separate header is passed, since each section already carries its own header row.
		CSVWriter.writeOutputFile(null, sectionedData, fileName);
	}

	/**
	 * Writes out 4 output files.
	 * 
	 * @param fileName
	 *            The name of the output file.
	 * @param vmUsersGroups
	 *            The set of user or groups to export to the split files.
	 */
	private void writeSplitFiles(final String fileName,
		final List<UserOrGroup> vmUsersGroups) {
		// Must build the folder path the same way as validateFile, or the files checked would not
		// be the files written.
		final String parentDir = FilenameUtils.getFullPath(fileName) == null ? "" : FilenameUtils.getFullPath(fileName);
		final String baseName = parentDir + FilenameUtils.getBaseName(fileName);

		CSVWriter.writeOutputFile(null, buildUsersData(vmUsersGroups), Path.of(baseName, USERS_FILENAME).toString());
		CSVWriter.writeOutputFile(null, buildGroupsData(vmUsersGroups), Path.of(baseName, GROUPS_FILENAME).toString());
		CSVWriter.writeOutputFile(null, buildRolesData(vmUsersGroups), Path.of(baseName, ROLES_FILENAME).toString());
		CSVWriter.writeOutputFile(null, buildRelationshipsData(vmUsersGroups),
				Path.of(baseName, RELATIONSHIPS_FILENAME).toString());
	}

	/**
	 * Builds an export of the 'users' data in the set of user or groups to
	 * export.
	 * 
	 * @param vmUsersGroups
	 *            The set of user or groups to export.
	 * @return The set of users to export.
	 */
	private List<String[]> buildUsersData(final List<UserOrGroup> vmUsersGroups) {
		final List<String[]> userData = new LinkedList<>();

		final String[] headers = {"username", "displayname", "enabled", "email", "emailnotifications", "mobile",
				"mobilenotifications", "touchassignid", "authenticationid", "userproperty"};

		final List<String[]> data = vmUsersGroups.stream()
				.filter(userOrGroup -> userOrGroup.getType() != UserOrGroup.PssUserType.GROUP)
				.map(userOrGroup -> new String[] {userOrGroup.getUserName(), userOrGroup.getDisplayName(),
						userOrGroup.getEnabled() == null ? "false" : Boolean.toString(userOrGroup.getEnabled()),
						userOrGroup.getEmail(), userOrGroup.getEmailNotification() == null ? null
								: Boolean.toString(userOrGroup.getEmailNotification()),
						userOrGroup.getMobile(), userOrGroup.getMobileNotification() == null ? null
								: Boolean.toString(userOrGroup.getMobileNotification()),
						userOrGroup.getRfidId(), userOrGroup.getAuthenticationId(), userOrGroup.getUserProperty()})
				.collect(Collectors.toList());

		userData.add(headers);
		userData.addAll(data);
		return userData;
	}

	/**
	 * Builds an export of the 'groups' data in the set of user or groups to
	 * export.
	 * 
	 * @param vmUsersGroups
	 *            The set of user or groups to export.
	 * @return The set of groups to export.
	 */
	private List<String[]> buildGroupsData(final List<UserOrGroup> vmUsersGroups) {
		final List<String[]> groupData = new LinkedList<>();

		final String[] headers = {"groupname", "displayname"};

		final List<String[]> data = vmUsersGroups.stream()
				.filter(userOrGroupData -> userOrGroupData.getType() == UserOrGroup.PssUserType.GROUP)
				.map(userOrGroupData -> new String[] {userOrGroupData.getUserName(), userOrGroupData.getDisplayName()})
				.collect(Collectors.toList());

		groupData.add(headers);
		groupData.addAll(data);
		return groupData;
	}

	/**
	 * Builds an export of the 'roles' data in the set of user or groups to export.
	 * 
	 * @param vmUsersGroups
	 *            The set of user or groups to export.
	 * @return The set of roles to export.
	 */
	private List<String[]> buildRolesData(final List<UserOrGroup> vmUsersGroups) {
		final List<String[]> roleData = new LinkedList<>();

		final String[] headers = {"userorgroup", "rolename"};

		// Both users and groups get a row, including ones with no roles, which get an empty
		// rolename cell.
		final List<String[]> data = vmUsersGroups.stream()
				.map(userOrGroup -> new String[] {userOrGroup.getUserName(),
						userOrGroup.getRoles().stream().map(Role::getName).collect(Collectors.joining(","))})
				.collect(Collectors.toList());

		roleData.add(headers);
		roleData.addAll(data);
		return roleData;
	}

	/**
	 * Builds an export of the 'relationships' data in the set of user or groups to
	 * export.
	 * 
	 * @param vmUsersGroups
	 *            The set of user or groups to export.
	 * @return The set of relationships to export.
	 */
	private List<String[]> buildRelationshipsData(final List<UserOrGroup> vmUsersGroups) {
		final List<String[]> relationshipData = new LinkedList<>();

		final String[] headers = {"userorgroup1", "relationship", "userorgroup2"};

		final List<String[]> data = new LinkedList<>();
		// Every link of each user or group becomes its own row; an entry with no links adds no
		// rows, so the section may hold only its header.
		for (final UserOrGroup userOrGroup : vmUsersGroups) {
			for (final UserOrGroupName userOrGroupName : userOrGroup.getGroups()) {
				data.add(new String[] {userOrGroup.getUserName(), "memberof", userOrGroupName.getName()});
			}
			for (final UserOrGroupName userOrGroupName : userOrGroup.getAutoShareWithUsers()) {
				data.add(new String[] {userOrGroup.getUserName(), "autoshare", userOrGroupName.getName()});
			}
			for (final UserOrGroupName userOrGroupName : userOrGroup.getCreateVideoSharesFor()) {
				data.add(new String[] {userOrGroup.getUserName(), "videoshare", userOrGroupName.getName()});
			}
			for (final UserOrGroupName userOrGroupName : userOrGroup.getCreateIncidentSharesFor()) {
				data.add(new String[] {userOrGroup.getUserName(), "incidentshare", userOrGroupName.getName()});
			}
			for (final UserOrGroupName userOrGroupName : userOrGroup.getSupervisedUsers()) {
				data.add(new String[] {userOrGroup.getUserName(), "supervises", userOrGroupName.getName()});
			}
		}

		relationshipData.add(headers);
		relationshipData.addAll(data);
		return relationshipData;
	}
}
