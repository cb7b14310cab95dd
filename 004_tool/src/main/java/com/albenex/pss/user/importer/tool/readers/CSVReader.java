package com.albenex.pss.user.importer.tool.readers;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.FileData;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.ReaderUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BOMInputStream;

public class CSVReader {

    private final Pattern sectionNamePattern = Pattern.compile("\\[(.*?)]");
    /* Separator used to split the configured column headers */
    private static final String SEPARATOR = ",";
    private static final Log LOG = Log.makeLog();
    private final State userImportState;
    private final DataValidator dataValidator;

    private final Set<String> uniqueUserGroupNames = new HashSet<>();
    private final Map<String, UserOrGroupData> userOrGroupsMap = new LinkedHashMap<>();
    private static final Map<String, Boolean> sectionCache = new ConcurrentHashMap<>();

    static {
        InternalConfiguration.SUPPORTED_USER_SECTIONS_SHEET_NAMES.keySet().forEach(s -> sectionCache.put(s, true));
        InternalConfiguration.SUPPORTED_GROUP_SECTIONS_SHEET_NAMES.keySet().forEach(s -> sectionCache.put(s, true));
        InternalConfiguration.SUPPORTED_ROLE_SECTIONS_SHEET_NAMES.keySet().forEach(s -> sectionCache.put(s, true));
        InternalConfiguration.SUPPORTED_RELATIONSHIP_SECTIONS_SHEET_NAMES.keySet().forEach(s -> sectionCache.put(s, true));
        InternalConfiguration.SUPPORTED_USER_WIFI_SECTIONS_SHEET_NAMES.keySet().forEach(s -> sectionCache.put(s, true));
    }

    public CSVReader(State userImportState) {
        this.userImportState = userImportState;
        this.dataValidator = new DataValidator(userImportState);
    }

    public void readFile(FileData fileData) {
        CSVParser csvParser = new CSVParserBuilder()
                .withEscapeChar('\u0000')
                .build();

        String normalizedPath = FilenameUtils.separatorsToSystem(fileData.getPath().trim());

        try (FileInputStream fis = new FileInputStream(normalizedPath);
             InputStream bomStream = BOMInputStream.builder().setInputStream(fis).get();
             InputStreamReader reader = new InputStreamReader(bomStream, StandardCharsets.UTF_8);
             com.opencsv.CSVReader csvReader = new CSVReaderBuilder(reader)
                    .withCSVParser(csvParser).build()) {

            boolean isCsvSectioned = false;
            boolean isHeaderProcessed = false;
            int lineCounter = 0;
            String section = null;
            Map<String, Integer> headersList = new HashMap<>();
            String[] line;
            String[] headers = null;

            if (!StringsUtil.isNullOrWhiteSpace(fileData.getHeaders())) {
                headers = fileData.getHeaders().split(CSVReader.SEPARATOR);
            }

            if (isSectionSupported(getFileName(fileData.getPath()))) {
                section = getFileName(fileData.getPath());
                LOG.info("Section detected: " + section);
                isCsvSectioned = true;
            }
            while ((line = csvReader.readNext()) != null) {
                lineCounter++;
                if (isLineASection(line[0])) {
                    section = parseSectionLine(line[0], lineCounter);
                    if (!isSectionSupported(section)) {
                        formatErrorAndFail(lineCounter, "The section " + section + " is not supported");
                    }
                    LOG.info("Section detected: " + section);
                    isCsvSectioned = true;
                    lineCounter++;
                    headers = csvReader.readNext();
                    isHeaderProcessed = false;
                    continue;
                }

                if (headers == null) {
                    headers = line;
                    continue;
                }

                if (!isHeaderProcessed) {
                    LOG.info("Detected column headers:");
                    LOG.info(String.join(", ", headers));
                    headersList = new HashMap<>();
                    dataValidator.checkIfHeadersExist(headers, headersList);
                    isHeaderProcessed = true;
                }
                selectReaderForFormat(isCsvSectioned, line, lineCounter, headersList, fileData, section);
            }
        } catch (FileNotFoundException e) {
            userImportState.addError("File '" + fileData.getPath() + "' not found", true);
        } catch (IOException | CsvValidationException e) {
            LOG.error("An error has occurred while reading the CSV file: " + e.getMessage());
            userImportState.addError("An error has occurred while reading the file '" + fileData.getPath() + "': " + e.getMessage(), true);
        }
    }

    private boolean isSectionSupported(String line) {
        if (line == null) {
            return false;
        }

        String sectionName = StringsUtil.toLowerCaseTrimAndRemoveSpaces(line);

        return sectionCache.getOrDefault(sectionName, false);
    }

    private void selectReaderForFormat(boolean isCsvSectioned, String[] lineValues, int lineCounter, Map<String, Integer> headersList, FileData fileData, String section) {
        try {
            ReaderUtil readerUtil = new ReaderUtil(lineValues, userImportState);
            if (!isCsvSectioned) {
                readSingleFileData(readerUtil, lineCounter, headersList, fileData.getDefaultValues());
            } else {
                readSectionedUserData(section, readerUtil, lineCounter, fileData.getDefaultValues(), headersList);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            LOG.error(UserImportError.Code.FORMAT_ERROR.toString());
            userImportState.addError("Line " + lineCounter + ": An error has occurred while reading data. The data does not match the format required. Omitting from import.", false);
            LOG.trace(e, e.getMessage());
        }
    }

    private void readSingleFileData(ReaderUtil readerUtil, int lineCounter, Map<String, Integer> headersList, Map<String, String> defaultValues) {
        if (!DataValidator.headerExist(headersList, "username")) {
            formatErrorAndFail(lineCounter, "Header 'User name' not found");
        }

        boolean incorrectValue = false;
        UserOrGroupData userOrGroupData = new UserOrGroupData();

        // Process data type
        String typeStringValue = DataValidator.readValue("type", readerUtil, headersList, defaultValues);
        UserOrGroup.PssUserType type = dataValidator.checkDataType("type", typeStringValue, lineCounter, userOrGroupData);

        if (type == null) {
            incorrectValue = true;
        }
        userOrGroupData.setType(type);


        // Process userGroup name
        String userOrGroupName = DataValidator.readValue("username", readerUtil, headersList, defaultValues);
        DataValidator.isUserOrGroupNameEmpty(userOrGroupName, lineCounter, userImportState);

        userOrGroupData.setUserName(userOrGroupName);
        incorrectValue = incorrectValue || DataValidator.checkDuplicateUserGroupNames(uniqueUserGroupNames, lineCounter, userOrGroupData.getUserName(), userOrGroupData, userImportState);

        // Process rest of data
        incorrectValue = incorrectValue || readerUtil.updateUserGroupDataDefaults(lineCounter, userOrGroupData, headersList, defaultValues);


        // Process roles
        userOrGroupData.setRolenames(new HashSet<>());
        Integer lastHeaderIdx = headersList.size() - 1;
        Integer roleValuesIdx = headersList.get("rolename");
        Set<String> rolenames = DataValidator.getSanitisedList(readerUtil, roleValuesIdx, lastHeaderIdx);
        userOrGroupData.getRolenames().addAll(DataValidator.convertToRolesSet(rolenames));

        // Process Groups
        Integer memberOfValuesIdx = headersList.get("memberof");
        Set<String> groupNames = DataValidator.getSanitisedList(readerUtil, memberOfValuesIdx, lastHeaderIdx);
        userOrGroupData.getGroups().addAll(DataValidator.convertToUserOrGroupNameSet(groupNames));

        // Process autoShare
        Integer autoShareValuesIdx = headersList.get("autoshare");
        Set<String> autoShareNames = DataValidator.getSanitisedList(readerUtil, autoShareValuesIdx, lastHeaderIdx);
        userOrGroupData.getAutoShareWithUsers().addAll(DataValidator.convertToUserOrGroupNameSet(autoShareNames));

        // Process videoshare
        Integer videoShareValuesIdx = headersList.get("videoshare");
        Set<String> videoShareNames = DataValidator.getSanitisedList(readerUtil, videoShareValuesIdx, lastHeaderIdx);
        userOrGroupData.getCreateVideoSharesFor().addAll(DataValidator.convertToUserOrGroupNameSet(videoShareNames));

        // Process incidentshare
        Integer incidentShareValuesIdx = headersList.get("incidentshare");
        Set<String> incidentShareNames = DataValidator.getSanitisedList(readerUtil, incidentShareValuesIdx, lastHeaderIdx);
        userOrGroupData.getCreateIncidentSharesFor().addAll(DataValidator.convertToUserOrGroupNameSet(incidentShareNames));

        // Supervises
        Integer supervisesIdx = headersList.get("supervises");
        Set<String> supervisedNames = DataValidator.getSanitisedList(readerUtil, supervisesIdx, lastHeaderIdx);
        userOrGroupData.getSupervisedUsers().addAll(DataValidator.convertToUserOrGroupNameSet(supervisedNames));

        if (incorrectValue) {
            userOrGroupData.addErrorReason(UserImportError.Code.INCORRECT_VALUE);
        }
        userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
    }



    private void readSectionedUserData(String section, ReaderUtil readerUtil, int lineCounter, Map<String, String> defaultValues, Map<String, Integer> headersList) {
        String sanitisedSection = StringsUtil.toLowerCaseTrimAndRemoveSpaces(section);
        UserOrGroupData userOrGroupData = new UserOrGroupData();

        if (DataValidator.headerExist(headersList, "type")) {
            formatErrorAndFail(lineCounter, "You cannot use a section or file called '" + section + "' to define the 'Type' column. " +
                    "If you want to define users and groups in a single file, please rename the file to something else and update the configuration file to use the new name.");
        }

        if (InternalConfiguration.SUPPORTED_USER_SECTIONS_SHEET_NAMES.get(sanitisedSection) != null) {
            userOrGroupData = readerUtil.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, lineCounter, UserOrGroup.PssUserType.USER, defaultValues, headersList);
        } else if (InternalConfiguration.SUPPORTED_GROUP_SECTIONS_SHEET_NAMES.get(sanitisedSection) != null) {
            userOrGroupData = readerUtil.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, lineCounter, UserOrGroup.PssUserType.GROUP, defaultValues, headersList);
        } else if (InternalConfiguration.SUPPORTED_ROLE_SECTIONS_SHEET_NAMES.get(sanitisedSection) != null) {
            userOrGroupData = readerUtil.processRoles(userOrGroupsMap, lineCounter, headersList);
        } else if (InternalConfiguration.SUPPORTED_RELATIONSHIP_SECTIONS_SHEET_NAMES.get(sanitisedSection) != null) {
            userOrGroupData = readerUtil.processRelationships(userOrGroupsMap, lineCounter, headersList);
        } else if (InternalConfiguration.SUPPORTED_USER_WIFI_SECTIONS_SHEET_NAMES.get(sanitisedSection) != null) {
            userOrGroupData = readerUtil.processWiFis(userOrGroupsMap, lineCounter, defaultValues, headersList);
        }

        if (userOrGroupData != null) {
            userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
        }
    }

    private String parseSectionLine(String line, int lineCounter) {
        String sectionName = "";
        String errorMessage = "The section name is not valid";
        Matcher matcher = sectionNamePattern.matcher(line);
        if (matcher.find()) {
            sectionName = matcher.group(1);
        }

        if (sectionName.isEmpty()) {
            formatErrorAndFail(lineCounter, errorMessage);
        }

        return sectionName;
    }

    private boolean isLineASection(String line) {
        return sectionNamePattern.matcher(line).matches();
    }

    private String getFileName(String path) {
        return FilenameUtils.getBaseName(path);
    }

    private void formatErrorAndFail(int lineCounter, String additionalInformation) {
        LOG.error(UserImportError.Code.FORMAT_ERROR.toString());
        userImportState.addError("Line " + lineCounter + ": An error has occurred while reading data. " + additionalInformation + ". User Import cannot continue", true);
    }

    public Map<String, UserOrGroupData> getUserOrGroupsMap() {
        return userOrGroupsMap;
    }

}
