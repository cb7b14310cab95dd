/*
 * Reads an Apache POI workbook of users and groups into one insertion-ordered map of
 * UserOrGroupData keyed by each entry's key identifier, and records every problem in the shared
 * State. readFile is the entry point and picks one of three layouts. A node layout is used when a
 * user node sheet name is configured. Otherwise a workbook with one sheet is read as a single
 * sheet, and one with several sheets is read sheet by sheet. All readers share
 * uniqueUserGroupNames and userOrGroupsMap, and the node readers depend on it: the user node sheet
 * must fill the map before the group, share and supervisor node sheets look entries up in it. Both
 * collections persist across readFile calls on the same instance, and callers take the result from
 * getUserOrGroupsMap.
 */
package com.albenex.pss.user.importer.tool.readers;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.FileData;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.CollectionUtil;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.ReaderUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class SpreadsheetReader {

	private static final Log LOG = Log.makeLog();
	private final State userImportState;
	private final DataValidator dataValidator;
	/**
	 * Holds names already seen by this reader across all rows, sheets and files. The single-sheet
	 * reader and processUserOrGroup use it for duplicate detection.
	 */
	private final Set<String> uniqueUserGroupNames = new HashSet<>();
	/**
	 * The LinkedHashMap keeps first-insertion order. Putting an existing key again replaces the
	 * value but keeps its original position.
	 */
	private final Map<String, UserOrGroupData> userOrGroupsMap = new LinkedHashMap<>();

	public SpreadsheetReader(State userImportState) {
		this.userImportState = userImportState;
		dataValidator = new DataValidator(userImportState);
	}

	public void readFile(FileData fileData) {
		// The path is trimmed and its separators are converted to the platform's before opening.
		// Try-with-resources closes both the workbook and the stream, even when reading fails.
		try (InputStream inputStream = new FileInputStream(FilenameUtils.separatorsToSystem(fileData.getPath().trim()));
			 Workbook workbook = WorkbookFactory.create(inputStream)) {

			// This check comes before the sheet count, so a configured user node sheet name wins
			// even for a one-sheet workbook.
			if (isNodeSheet(fileData)) {
				readNodeSpreadsheetData(workbook, fileData);
			} else {

				// A workbook with exactly one sheet is read by the single-sheet reader whatever
				// that sheet is called.
				if(workbook.getNumberOfSheets() == 1) {
					readSingleSheet(workbook, fileData.getDefaultValues());
				} else {
					readMultipleSheets(workbook, fileData.getDefaultValues());
				}

			}
		} catch (FileNotFoundException e) {
			// A missing file and a read failure are both fatal import errors.
			userImportState.addError("File '" + fileData.getPath() + "' not found", true);
		} catch (IOException e) {
			// Besides being logged, the read failure is recorded as fatal. Anything added to the
			// map before the exception stays in it.
			LOG.error("An error has occurred while reading the spreadsheet file: " + e.getMessage());
			userImportState.addError("An error has occurred while reading the file '" + fileData.getPath() + "': " + e.getMessage(), true);
		}
	}

	/**
	 * The node layout is chosen when the user node sheet name is neither null nor blank.
	 */
	private boolean isNodeSheet(FileData fileData) {
		return !StringsUtil.isNullOrWhiteSpace(fileData.getUserNodeSheetName());
	}

	private void readSingleSheet(Workbook workbook, Map<String, String> defaultValues) {
		// rowCounter counts the rows returned by POI's row iterator, with the header as 1. Rows
		// physically absent from the sheet are not returned, so the counter can fall behind the
		// row numbers shown in the spreadsheet.
		int rowCounter = 0;
        Map<String, Integer> headersList = new HashMap<>();
		Map<String, Boolean> presentColumns = dataValidator.initialiseColumnPresenceValues();
		Sheet worksheet = workbook.getSheetAt(0);
		if (worksheet != null) {
			Iterator<Row> rowIterator = worksheet.rowIterator();
			Row headerRow = rowIterator.hasNext() ? rowIterator.next() : null;
			rowCounter++;
			if (headerRow != null) {
				// Fills headersList with header names mapped to column indexes, which the row
				// readers use for every lookup.
				dataValidator.checkIfColumnsExist(headerRow, presentColumns, headersList);
			}

			while (rowIterator.hasNext()) {
				rowCounter++;
				// No sheet name is passed because the single-sheet reader takes it from the row
				// itself.
				selectReaderForFormat(false, null, rowIterator.next(), rowCounter, headersList, defaultValues);
			}
		}
	}

	private void readMultipleSheets(Workbook workbook, Map<String, String> defaultValues) {
		for (Sheet sheet : workbook) {
			int rowCounter = 0;
			// Each sheet gets its own header map and row counter, so one sheet's headers never
			// affect another's.
			Map<String, Integer> headersList = new HashMap<>();
			Map<String, Boolean> presentColumns = dataValidator.initialiseColumnPresenceValues();
			Iterator<Row> rowIterator = sheet.rowIterator();
			Row headerRow = rowIterator.hasNext() ? rowIterator.next() : null;
			rowCounter++;
			if (headerRow != null) {
				String sheetName = StringsUtil.toLowerCaseAndTrim(sheet.getSheetName());
				dataValidator.checkIfColumnsExist(headerRow, presentColumns, headersList);

				// A sheet with a supported name is processed by that name. A sheet with any other
				// name is kept only if one of its header cells matches a role section name, and it
				// is then read row by row with the single-sheet reader. For example, a sheet named
				// "Staff" with such a header cell goes through readSingleSheetUserGroupData.
				boolean isMultipleSheet = dataValidator.isSheetNameSupported(sheetName);
				if (!isMultipleSheet && !isDataFormatValid(headerRow)) {
					// Recorded as non-fatal, and the whole sheet is skipped.
					userImportState.addError("The headers in the sheet '" + sheetName + "' does not match with the format required. Omitting from the import.", false);
				} else {

					while (rowIterator.hasNext()) {
						rowCounter++;
						selectReaderForFormat(isMultipleSheet, sheetName, rowIterator.next(), rowCounter, headersList, defaultValues);
					}
				}
			}
		}
	}

	private void selectReaderForFormat(boolean isMultipleSheet, String sheetName, Row dataRow, int rowCounter, Map<String, Integer> headersList, Map<String, String> defaultValues) {
		// A new ReaderUtil is built for each row, binding that row and the shared state.
		ReaderUtil readerUtil = new ReaderUtil(dataRow, userImportState);
		if (!isMultipleSheet) {
			readSingleSheetUserGroupData(readerUtil, rowCounter, headersList, defaultValues);
		} else {
			readMultipleSheetUserGroupData(sheetName, readerUtil, rowCounter, headersList, defaultValues);
		}
	}

	private void readNodeSpreadsheetData(Workbook workbook, FileData fileData) {
		// Maps each node value to the lowercased, trimmed names of its members. It is filled by
		// the user node sheet and only read by the later sheets, which is why the calls below run
		// in this order.
		Map<String, Set<String>> nodeUserOrGroupMap = new HashMap<>();
		Sheet userOrGroupNodeSheet = workbook.getSheet(fileData.getUserNodeSheetName());
		// Only the user node sheet is mandatory. If it is missing, the error is fatal and no other
		// sheet is read.
		if (userOrGroupNodeSheet == null) {
			LOG.error(UserImportError.Code.NOT_FOUND.toString());
			userImportState.addError(fileData.getUserNodeSheetName() + ": Could not be found. User Import cannot continue.", true);
			return;
		}
		readUserGroupNodeSheet(nodeUserOrGroupMap, userOrGroupNodeSheet, fileData.getDefaultValues());
		// getSheet returns null for a missing or blank name. Each callee reports a null sheet as
		// non-fatal and returns.
		readGroupNodeSheet(nodeUserOrGroupMap, workbook.getSheet(fileData.getGroupNodeSheetName()));
		readShareAndSupervisorNode(UserOrGroupData.Relationship.AUTO_SHARE, nodeUserOrGroupMap, workbook.getSheet(fileData.getAutoshareNodeSheetName()), fileData.getAutoshareNodeSheetName());
		readShareAndSupervisorNode(UserOrGroupData.Relationship.VIDEO_SHARE, nodeUserOrGroupMap, workbook.getSheet(fileData.getVideoshareNodeSheetName()), fileData.getVideoshareNodeSheetName());
		readShareAndSupervisorNode(UserOrGroupData.Relationship.INCIDENT_SHARE, nodeUserOrGroupMap, workbook.getSheet(fileData.getIncidentshareNodeSheetName()), fileData.getIncidentshareNodeSheetName());
		readShareAndSupervisorNode(UserOrGroupData.Relationship.SUPERVISES, nodeUserOrGroupMap, workbook.getSheet(fileData.getSupervisorNodeSheetName()), fileData.getSupervisorNodeSheetName());
	}

	private void readSingleSheetUserGroupData(ReaderUtil readerUtil, int rowCounter, Map<String, Integer> headersList, Map<String, String> defaultValues) {
		// The missing header is recorded as fatal for every data row, but the method does not
		// return, so each row is still read.
		if (!DataValidator.headerExist(headersList, "username")) {
			formatErrorAndFail(rowCounter, "Header 'User name' not found");
		}
		String sheetName = readerUtil.getDataRow().getSheet().getSheetName();
		if (!dataValidator.isRowEmpty(readerUtil.getDataRow())) {
			boolean incorrectValue = false;
			UserOrGroupData userOrGroupData = new UserOrGroupData();
			String typeStringValue = DataValidator.readValue("type", readerUtil, headersList, defaultValues);
			// checkDataType returns null for an unrecognised type, which marks the row as
			// incorrect. The null is still set as the type.
			UserOrGroup.PssUserType type = dataValidator.checkDataType("type", typeStringValue, rowCounter, userOrGroupData);
			if (type == null) {
				incorrectValue = true;
			}
			userOrGroupData.setType(type);
			String userName = DataValidator.readValue("username", readerUtil, headersList, defaultValues);
			DataValidator.isUserOrGroupNameEmpty(userName, rowCounter, userImportState);
			userOrGroupData.setUserName(userName);
			// Because of short-circuit evaluation, once incorrectValue is true this duplicate
			// check is not called at all for the row.
			incorrectValue = incorrectValue || DataValidator.checkDuplicateUserGroupNames(
					uniqueUserGroupNames,
					rowCounter,
					userOrGroupData.getUserName(),
					userOrGroupData,
					userImportState,
					"Sheet '" + sheetName + "'. ");
			// Likewise, defaults are only applied when neither the type nor the duplicate check
			// failed.
			incorrectValue = incorrectValue || readerUtil.updateUserGroupDataDefaults(rowCounter, userOrGroupData, headersList, defaultValues);
			// The role set is created here. The group and share collections are taken directly
			// from the object's getters.
			userOrGroupData.setRolenames(new HashSet<>());
			// This is passed as the end bound to getSanitisedList for each list column. With eight
			// headers it is 7.
			Integer lastHeaderIdx = headersList.size() - 1;
			// get returns null when a list column has no header, and that null is passed on
			// unchanged.
			Integer roleValuesIdx = headersList.get("rolename");
			Set<String> rolenames = DataValidator.getSanitisedList(readerUtil, roleValuesIdx, lastHeaderIdx);
			userOrGroupData.getRolenames().addAll(DataValidator.convertToRolesSet(rolenames));
			Integer memberOfValuesIdx = headersList.get("memberof");
			Set<String> groupNames = DataValidator.getSanitisedList(readerUtil, memberOfValuesIdx, lastHeaderIdx);
			userOrGroupData.getGroups().addAll(DataValidator.convertToUserOrGroupNameSet(groupNames));
			Integer autoShareValuesIdx = headersList.get("autoshare");
			Set<String> autoShareNames = DataValidator.getSanitisedList(readerUtil, autoShareValuesIdx, lastHeaderIdx);
			userOrGroupData.getAutoShareWithUsers().addAll(DataValidator.convertToUserOrGroupNameSet(autoShareNames));
			Integer videoShareValuesIdx = headersList.get("videoshare");
			Set<String> videoShareNames = DataValidator.getSanitisedList(readerUtil, videoShareValuesIdx, lastHeaderIdx);
			userOrGroupData.getCreateVideoSharesFor().addAll(DataValidator.convertToUserOrGroupNameSet(videoShareNames));
			Integer incidentShareValuesIdx = headersList.get("incidentshare");
			Set<String> incidentShareNames = DataValidator.getSanitisedList(readerUtil, incidentShareValuesIdx, lastHeaderIdx);
			userOrGroupData.getCreateIncidentSharesFor().addAll(DataValidator.convertToUserOrGroupNameSet(incidentShareNames));
			Integer supervisesIdx = headersList.get("supervises");
			Set<String> supervisedNames = DataValidator.getSanitisedList(readerUtil, supervisesIdx, lastHeaderIdx);
			userOrGroupData.getSupervisedUsers().addAll(DataValidator.convertToUserOrGroupNameSet(supervisedNames));
			// An incorrect row is still stored, flagged with INCORRECT_VALUE so later steps can
			// see it.
			if (incorrectValue) {
				userOrGroupData.addErrorReason(UserImportError.Code.INCORRECT_VALUE);
			}

			// A later row with the same key identifier replaces the earlier entry.
			userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
		}
	}

	private void readMultipleSheetUserGroupData(String sheetName, ReaderUtil readerUtil, int rowCounter, Map<String, Integer> headersList, Map<String, String> defaultValues) {
		if (!dataValidator.isRowEmpty(readerUtil.getDataRow())) {
			// The lowercased name also has its spaces removed before it is checked against the
			// five configured tables in order. The first table that matches decides the handler.
			String sanitisedSheetName = StringsUtil.toLowerCaseTrimAndRemoveSpaces(sheetName);
			UserOrGroupData userOrGroupData = new UserOrGroupData();
			if (InternalConfiguration.SUPPORTED_USER_SECTIONS_SHEET_NAMES.get(sanitisedSheetName) != null) {
				userOrGroupData = readerUtil.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, rowCounter, UserOrGroup.PssUserType.USER, defaultValues, headersList);
			} else if (InternalConfiguration.SUPPORTED_GROUP_SECTIONS_SHEET_NAMES.get(sanitisedSheetName) != null) {
				userOrGroupData = readerUtil.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, rowCounter, UserOrGroup.PssUserType.GROUP, defaultValues, headersList);
			} else if (InternalConfiguration.SUPPORTED_ROLE_SECTIONS_SHEET_NAMES.get(sanitisedSheetName) != null) {
				userOrGroupData = readerUtil.processRoles(userOrGroupsMap, rowCounter, headersList);
			} else if (InternalConfiguration.SUPPORTED_RELATIONSHIP_SECTIONS_SHEET_NAMES.get(sanitisedSheetName) != null) {
				userOrGroupData = readerUtil.processRelationships(userOrGroupsMap, rowCounter, headersList);
			} else if (InternalConfiguration.SUPPORTED_USER_WIFI_SECTIONS_SHEET_NAMES.get(sanitisedSheetName) != null) {
				userOrGroupData = readerUtil.processWiFis(userOrGroupsMap, rowCounter, defaultValues, headersList);
			}
			// A handler may return null, in which case nothing is stored. When no table matches,
			// the empty object created above is stored under its key identifier.
			if (userOrGroupData != null ) {
				userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
			}
		}
	}

	private void readUserGroupNodeSheet(Map<String, Set<String>> nodeUserOrGroupMap, Sheet worksheet, Map<String, String> defaultValues) {
		Map<String, Integer> headersList = new HashMap<>();
		Map<String, Boolean> presentColumns = dataValidator.initialiseColumnPresenceValues();
		int rowCounter = 0;
		Iterator<Row> rowIterator = worksheet.rowIterator();
		// There is no hasNext check, so an empty user node sheet makes next() throw
		// NoSuchElementException.
		Row headerRow = rowIterator.next();
		dataValidator.checkIfColumnsExist(headerRow, presentColumns, headersList);

		rowCounter++;
		while (rowIterator.hasNext()) {
			rowCounter++;
			Row dataRow = rowIterator.next();
			if (!dataValidator.isRowEmpty(dataRow)) {
				ReaderUtil readerUtil = new ReaderUtil(dataRow, userImportState);
				String userOrGroupName = DataValidator.readValue("userorgroup", readerUtil, headersList, defaultValues);
				if (StringsUtil.isNullOrWhiteSpace(userOrGroupName)) {
					// The error is recorded as fatal, but the row is still processed with the
					// blank name.
					formatErrorAndFail(rowCounter, "User or Group name is empty");
				}
				String node = DataValidator.readValue("node", readerUtil, headersList, defaultValues);
				// A name not yet in the map becomes a new enabled USER with an empty role set.
				// Roles from every row are added to the entry found or created.
				UserOrGroupData tmpUserOrGroupData = userOrGroupsMap.get(StringsUtil.toLowerCaseAndTrim(userOrGroupName));
				if (tmpUserOrGroupData == null) {
					tmpUserOrGroupData = new UserOrGroupData();
					tmpUserOrGroupData.setType(UserOrGroup.PssUserType.USER);
					tmpUserOrGroupData.setUserName(userOrGroupName);
					tmpUserOrGroupData.setEnabled(true);
					tmpUserOrGroupData.setRolenames(new HashSet<>());
				}
				Integer lastHeaderIdx = headersList.size() - 1;
				Integer roleValuesIdx = headersList.get("rolename");
				Set<String> rolenames = DataValidator.getSanitisedList(readerUtil, roleValuesIdx, lastHeaderIdx);
				tmpUserOrGroupData.getRolenames().addAll(DataValidator.convertToRolesSet(rolenames));
				// A row with a blank node keeps its roles but joins no node. For example, rows
				// (alice, N1) and (bob, N1) give N1 -> {alice, bob}.
				if (!StringsUtil.isNullOrWhiteSpace(node)) {
					Set<String> nodeUserOrGroups = nodeUserOrGroupMap.get(node);
					if (nodeUserOrGroups == null) {
						nodeUserOrGroups = new HashSet<>();
					}
					nodeUserOrGroups.add(StringsUtil.toLowerCaseAndTrim(tmpUserOrGroupData.getUserName()));
					// The put is needed only when a new set was created above, but it is harmless
					// otherwise.
					nodeUserOrGroupMap.put(node, nodeUserOrGroups);
				}
				userOrGroupsMap.put(tmpUserOrGroupData.getKeyIdentifier(), tmpUserOrGroupData);
			}
		}
	}

	/**
	 * Uses fixed columns rather than headers: column 0 holds the group name and column 1 holds the
	 * node. The group must already be in the map from the user node sheet. It is retyped to GROUP,
	 * and every member of the node gets the group's name added to its groups. For example, team
	 * with node N1 adds "team" to both alice and bob.
	 */
	private void readGroupNodeSheet(Map<String, Set<String>> nodeUserOrGroupMap, Sheet worksheet) {
		if (worksheet == null) {
			LOG.warn(UserImportError.Code.NOT_FOUND.toString());
			userImportState.addError("Group node sheet could not be found. Omitting from the import.",false);
			return;
		}

		int rowCounter = 0;
		Iterator<Row> rowIterator = worksheet.rowIterator();
		rowIterator.next(); //skip header row

		rowCounter++;
		while (rowIterator.hasNext()) {
			int startCellCounter = 0;
			rowCounter++;
			Row dataRow = rowIterator.next();
			if (!dataValidator.isRowEmpty(dataRow)) {
				String groupName = getCellValueAsString(dataRow.getCell(startCellCounter++));
				String node = getCellValueAsString(dataRow.getCell(startCellCounter));
				UserOrGroupData tmpGroupData = userOrGroupsMap.get(StringsUtil.toLowerCaseAndTrim(groupName));
				if (!StringsUtil.isNullOrWhiteSpace(groupName) && tmpGroupData != null) {
					tmpGroupData.setType(UserOrGroup.PssUserType.GROUP);
					userOrGroupsMap.put(StringsUtil.toLowerCaseAndTrim(groupName), tmpGroupData);
					Set<String> userOrGroupNames = nodeUserOrGroupMap.get(node);
					if (!CollectionUtil.isListNullOrEmpty(userOrGroupNames)) { //if the node has no members, nothing is added
						userOrGroupNames.forEach(userOrGroupName -> {
							String lowerCaseUserOrGroupName = StringsUtil.toLowerCaseAndTrim(userOrGroupName);
							UserOrGroupData tmpUserOrGroup = userOrGroupsMap.get(lowerCaseUserOrGroupName);
							UserOrGroupName userOrGroupNameToAdd = new UserOrGroupName(tmpGroupData.getUserName());
							tmpUserOrGroup.getGroups().add(userOrGroupNameToAdd);
							userOrGroupsMap.put(lowerCaseUserOrGroupName, tmpUserOrGroup);
						});
					}
				} else {
					// The first bad row ends the whole sheet through the return below, unlike the
					// share sheets, which skip and continue. A missing group is fatal.
					if (tmpGroupData == null) {
						LOG.error(UserImportError.Code.NOT_FOUND.toString());
						userImportState.addError("Group " + groupName + " could not be found. It must be present in the user node sheet.",true);
					} else {
						formatErrorAndFail(rowCounter, "User or Group name is empty");
					}
					return;
				}
			}
		}
	}

	/**
	 * Same two-column layout as the group node sheet. The user in column 0 gets every member of
	 * the node in column 1 added to the list chosen by relationship. A missing owner is non-fatal,
	 * a blank name or node is fatal, and in both cases only that row is skipped.
	 */
	private void readShareAndSupervisorNode(UserOrGroupData.Relationship relationship, Map<String, Set<String>> nodeUserOrGroupMap, Sheet worksheet, String sheetName) {
		if (worksheet == null) {
			LOG.info(UserImportError.Code.NOT_FOUND.toString());
			userImportState.addError(sheetName + " could not be found. Omitting from the import.",false);
			return;
		}

		int rowCounter = 0;
		Iterator<Row> rowIterator = worksheet.rowIterator();
		rowIterator.next(); //skip header row
		rowCounter++;
		while (rowIterator.hasNext()) {
			int startCellCounter = 0;
			rowCounter++;
			Row dataRow = rowIterator.next();
			if (!dataValidator.isRowEmpty(dataRow)) {
				String userOrGroupName = getCellValueAsString(dataRow.getCell(startCellCounter++));
				String node = getCellValueAsString(dataRow.getCell(startCellCounter));
				UserOrGroupData tmpUserOrGroupData = userOrGroupsMap.get(StringsUtil.toLowerCaseAndTrim(userOrGroupName));
				if (StringsUtil.isNullOrWhiteSpace(userOrGroupName) || StringsUtil.isNullOrWhiteSpace(node) || tmpUserOrGroupData == null) {
					if (tmpUserOrGroupData == null) {
						LOG.error(UserImportError.Code.NOT_FOUND.toString());
						userImportState.addError("User or Group " + userOrGroupName + " could not be found. It must be present in the user node sheet. Omitting from the import.",false);
						continue;
					} else {
						formatErrorAndFail(rowCounter, "User or Group name is empty");
						continue;
					}
				}

				Set<String> userOrGroupNames = nodeUserOrGroupMap.get(node);
				// An unknown node or a node without members adds nothing, and this is not
				// reported.
				if (!CollectionUtil.isListNullOrEmpty(userOrGroupNames)) { //if no members skip importing relationships
					selectListToInsert(relationship, tmpUserOrGroupData, userOrGroupNames);
				}
			}
		}
	}

	/**
	 * Converts the names once, then adds them to the collection for the relationship. The default
	 * branch logs an error and returns without re-storing the entry.
	 */
	private void selectListToInsert(UserOrGroupData.Relationship relationship, UserOrGroupData userOrGroup, Set<String> userOrGroupNames) {
		Set<UserOrGroupName> userOrGroupNameSet = DataValidator.convertToUserOrGroupNameSet(userOrGroupNames);
		switch (relationship) {
			case MEMBER_OF:
				userOrGroup.getGroups().addAll(userOrGroupNameSet);
				break;
			case AUTO_SHARE:
				userOrGroup.getAutoShareWithUsers().addAll(userOrGroupNameSet);
				break;
			case VIDEO_SHARE:
				userOrGroup.getCreateVideoSharesFor().addAll(userOrGroupNameSet);
				break;
			case INCIDENT_SHARE:
				userOrGroup.getCreateIncidentSharesFor().addAll(userOrGroupNameSet);
				break;
			case SUPERVISES:
				userOrGroup.getSupervisedUsers().addAll(userOrGroupNameSet);
				break;
			default:
				LOG.error("Unable to locate relationship of '" + userOrGroup.getUserName() +"'. Skipping update...");
				return;
		}
		// Re-putting under the same key keeps the entry's position in the LinkedHashMap.
		userOrGroupsMap.put(userOrGroup.getKeyIdentifier(), userOrGroup);
	}

	/**
	 * A null cell gives an empty string. Formula, blank and error cells also give an empty string.
	 */
	private String getCellValueAsString(Cell cell) {
		if (cell == null) {
			return "";
		}
		// DataFormatter renders numbers and booleans as the sheet shows them, for example a
		// numeric 42 as "42" rather than "42.0".
		DataFormatter formatter = new DataFormatter();
		switch (cell.getCellType()) {
			case BOOLEAN:
			case NUMERIC:
				return formatter.formatCellValue(cell).trim();
			case STRING:
				return cell.getRichStringCellValue().getString().trim();
			default:
				return "";
		}
	}

	private boolean isDataFormatValid(Row headerRow) {
		// Scans header cells from right to left and returns true at the first one that matches a
		// role section name. getLastCellNum is one past the last cell, so the first probe finds no
		// cell and yields an empty string. With cells 0 to 3, i runs 4, 3, 2, 1, 0.
		for (int i = headerRow.getLastCellNum(); i >= headerRow.getFirstCellNum(); i--) {
			if (InternalConfiguration.SUPPORTED_ROLE_SECTIONS_SHEET_NAMES.get(StringsUtil.toLowerCaseTrimAndRemoveSpaces(getCellValueAsString(headerRow.getCell(i)))) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records a fatal error that includes the row counter. It does not stop processing itself, so
	 * each caller decides whether to return or continue.
	 */
	private void formatErrorAndFail(int rowCounter, String additionalInformation) {
		LOG.error(UserImportError.Code.FORMAT_ERROR.toString());
		userImportState.addError("Row " + rowCounter + ": An error has occurred while reading data. " + additionalInformation +". User Import cannot continue",true);
	}

	/**
	 * Returns the field itself rather than a copy, so changes made by a caller affect this
	 * reader's map.
	 */
	public Map<String, UserOrGroupData> getUserOrGroupsMap() {
		return userOrGroupsMap;
	}
}
