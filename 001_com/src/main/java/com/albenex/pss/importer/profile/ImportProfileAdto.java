/*
 * Describes an import profile as a bean that binds to XML through JAXB and to JSON through Gson.
 * ImportProfileUserType binds the class to the generic JsonUserType. Enum fields use
 * case-insensitive JAXB adapters. Most optional settings are boxed, so null marks them as unset,
 * and the boolean accessors treat null as false. Back-off timing is kept as raw text in
 * backoffPeriod and only becomes numbers through the static backoffPeriodList parser. equals
 * compares profiles field by field, including the filter list.
 */
package com.albenex.pss.importer.profile;

import com.albenex.pss.importer.model.CRSPollerConfig;
import com.albenex.pss.importer.opswat.AntivirusScanMode;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.json.JsonFieldViewPermGroupTypeAdapter;
import com.albenex.pss.util.xml.JaxbUtil;
import com.google.gson.annotations.JsonAdapter;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Import profile ADTO.
 */
@XmlRootElement
public class ImportProfileAdto implements Serializable {

    private static final long serialVersionUID = 530387770364862013L;

    @XmlElement
    public String owner;

    @XmlElement
    public String global;

    @XmlElement
    public String requires;

    /**
     * The cleanup mode is parsed case-insensitively, so values such as move or Move both map to
     * MOVE.
     */
    @XmlElement
    @XmlJavaTypeAdapter(ImportCleanupModeAdapter.class)
    public ImportCleanupMode cleanupMode;

    @XmlElement
    public String archivePath;

    @XmlElement
    public String monitorPath;

    @XmlElement
    public String monitorDetectionPattern;

    @XmlElement
    public Long rescanPeriod;

    /**
     * Read through shouldFailOnFileFailure, which turns null into false.
     */
    @XmlElement
    public Boolean failOnFileFailure;
    /**
     * Maximum number of retries for an import task, where the back-off between retries is given by
     * {@link #backoffPeriod}.
     */
    @XmlElement
    public Integer maxRetries;
    /**
     * Back-off between task retries specified as a comma separated list of values, e.g.
     * <pre>
     * 30,60,300
     * </pre>
     * An empty entry repeats the value before it.
     */
    @XmlElement
    public String backoffPeriod;

    @XmlElement
    @XmlJavaTypeAdapter(ImportTypeAdapter.class)
    public ImportType type;

    @XmlElement
    public String filespace;

    @XmlElement
    public Map<String, String> properties;

    /**
     * This list has no wrapper, so each entry appears as a repeated mandatory element directly
     * under the profile. That keeps it apart from promptedMandatory, whose mandatory elements sit
     * inside their own wrapper.
     */
    @XmlElement
    public List<String> mandatory;

    /**
     * Filters are nested in a filters wrapper element, with one filter element per FileFilterAdto.
     */
    @XmlElementWrapper
    @XmlElement(name = "filter")
    public List<FileFilterAdto> filters;

    @XmlElement
    public Boolean profileKeysOnly;

    @XmlElement
    public Map<String, String> keyMap;

    @XmlElement
    public Boolean zipIsAsset;

    @XmlElement
    public Integer videoResolutionLimit;

    @XmlElement
    public Integer videoTranscodeBitRate;

    @XmlElement
    public String timezone;

    @XmlElement
    public Boolean defaultLocalTimezone;

    /**
     * The Gson adapter affects only JSON; JAXB binds this field with its default handling.
     */
    @XmlElement
    @JsonAdapter(JsonFieldViewPermGroupTypeAdapter.class)
    public CustomField.FieldPermGroup permissionGroup;

    @XmlElementWrapper
    @XmlElement(name = "promptedField")
    public List<String> promptedFields;

    /**
     * The wrapper takes the field name promptedMandatory and holds mandatory child elements.
     */
    @XmlElementWrapper
    @XmlElement(name = "mandatory")
    public List<String> promptedMandatory;

    @XmlElement
    public Map<String, AntivirusScanMode> fileTypeAntivirusScanModes;

    @XmlElement
    public Long bmpSizeLimit;

    @XmlElement
    public Long gifSizeLimit;

    @XmlElement
    public CRSPollerConfig crsPoller;

    @XmlElement
    public Boolean filesByReference;

    /**
     * Read through isMultiAsset, which turns null into false.
     */
    @XmlElement
    public Boolean multiAsset;

    @XmlElement
    public String transcriptionTemplate;

    /**
     * JAXB creates these adapters by reflection, so each passes its enum class through a public
     * no-argument constructor.
     */
    private static class ImportTypeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<ImportType> {

        public ImportTypeAdapter() {
            super(ImportType.class);
        }
    }

    private static class ImportCleanupModeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<ImportCleanupMode> {

        public ImportCleanupModeAdapter() {
            super(ImportCleanupMode.class);
        }
    }

    /**
     * This concrete subclass fixes the generic JSON type to this class. Its public no-argument
     * constructor lets it be created without arguments.
     */
    public static class ImportProfileUserType extends JsonUserType<ImportProfileAdto> {

        public ImportProfileUserType() {
            super(ImportProfileAdto.class);
        }
    }

    public enum ImportType {
        FILESYSTEM, FILESPACE
    }

    public enum ImportCleanupMode {
        NONE, DELETE, MOVE, RENAME
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ImportProfileAdto other = (ImportProfileAdto) obj;
        // cleanupMode, type and permissionGroup are enums and are compared by identity. Strings go
        // through StringUtil, and the boxed values, maps and lists go through ObjectUtil.
        return cleanupMode == other.cleanupMode
                && type == other.type
                && StringUtil.areEqual(owner, other.owner)
                && StringUtil.areEqual(global, other.global)
                && StringUtil.areEqual(requires, other.requires)
                && StringUtil.areEqual(filespace, other.filespace)
                && StringUtil.areEqual(archivePath, other.archivePath)
                && StringUtil.areEqual(monitorPath, other.monitorPath)
                && StringUtil.areEqual(monitorDetectionPattern, other.monitorDetectionPattern)
                && StringUtil.areEqual(backoffPeriod, other.backoffPeriod)
                && StringUtil.areEqual(timezone, other.timezone)
                && ObjectUtil.areEqual(rescanPeriod, other.rescanPeriod)
                && ObjectUtil.areEqual(maxRetries, other.maxRetries)
                && ObjectUtil.areEqual(properties, other.properties)
                && ObjectUtil.areEqual(filters, other.filters)
                && ObjectUtil.areEqual(mandatory, other.mandatory)
                && ObjectUtil.areEqual(failOnFileFailure, other.failOnFileFailure)
                && ObjectUtil.areEqual(profileKeysOnly, other.profileKeysOnly)
                && ObjectUtil.areEqual(keyMap, other.keyMap)
                && ObjectUtil.areEqual(zipIsAsset, other.zipIsAsset)
                && ObjectUtil.areEqual(videoResolutionLimit, other.videoResolutionLimit)
                && ObjectUtil.areEqual(videoTranscodeBitRate, other.videoTranscodeBitRate)
                && ObjectUtil.areEqual(defaultLocalTimezone, other.defaultLocalTimezone)
                && permissionGroup == other.permissionGroup
                && ObjectUtil.areEqual(promptedFields, other.promptedFields)
                && ObjectUtil.areEqual(promptedMandatory, other.promptedMandatory)
                && ObjectUtil.areEqual(fileTypeAntivirusScanModes, other.fileTypeAntivirusScanModes)
                && ObjectUtil.areEqual(bmpSizeLimit, other.bmpSizeLimit)
                && ObjectUtil.areEqual(gifSizeLimit, other.gifSizeLimit)
                && ObjectUtil.areEqual(crsPoller, other.crsPoller)
                && ObjectUtil.areEqual(filesByReference, other.filesByReference)
                && ObjectUtil.areEqual(multiAsset, other.multiAsset)
                && StringUtil.areEqual(transcriptionTemplate, other.transcriptionTemplate);
    }

    /**
     * The list is created on first use, so this works on a profile whose filters were never set.
     * Entries are appended without checking for duplicates.
     */
    public void addFileType(FileFilterAdto fileType){
        if(filters == null){
            filters = new ArrayList<>();
        }
        filters.add(fileType);
    }

    /**
     * Returns back-off period list parsed from given String.
     *
     * @param backoffPeriod the back-off period as a comma separated list of values
     * @param log           log to report any error to
     * @return list of back-off values as a List of Integer, or empty list if no backoff period
     * specified
     */
    public static List<Integer> backoffPeriodList(String backoffPeriod, Log log) {
        // This empty list is returned for a null or empty input, and also after a parse error.
        List<Integer> list = new ArrayList<>();
        try {
            if (!StringUtil.isEmpty(backoffPeriod)) {
                // The lambda cannot reassign a local variable, so the last value seen lives in
                // this holder. It starts at 0, so a leading empty entry yields 0: ",60" gives [0,
                // 60].
                AtomicInteger last = new AtomicInteger();
                // With no limit, String.split drops trailing empty strings. So "30,,300" gives
                // [30, 30, 300], but "30,60," gives only [30, 60], with no repeat at the end.
                list = Arrays.stream(backoffPeriod.split(",")).map(s -> {
                    int result;
                    if(StringUtil.isEmpty(s)){
                        result = last.get();
                    }
                    else{
                        // Surrounding spaces are trimmed, so "30, 60" parses. Non-numeric text
                        // throws NumberFormatException, which is caught below.
                        result = Integer.parseInt(s.trim());
                    }
                    // Updating after every entry makes an empty entry repeat the most recent
                    // value, not the first one.
                    last.set(result);
                    return result;
                }).collect(Collectors.toList());
            }
        } catch (Exception e) {
            // list is only reassigned once collect completes, so a bad entry discards every value
            // parsed before it and the empty list is returned.
            log.error(e, "Problem parsing backoff period list");
        }
        return list;
    }

    public boolean shouldFailOnFileFailure() {
        // A null setting is treated as false.
        return failOnFileFailure != null && failOnFileFailure;
    }

    public CRSPollerConfig getCrsPoller() {
        return crsPoller;
    }

    /**
     * Is this profile pointing at items being imported as multi-file assets?
     *
     * @return <code>true</code> if this option is set
     */
    public boolean isMultiAsset() {
        // A null setting is treated as false.
        return multiAsset != null && multiAsset;
    }
}
