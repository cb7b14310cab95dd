package com.albenex.pss.user.importer.tool.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * JAXB binding for one {@code <file>} of the {@code <files>} list: the path of a CSV, XLS or XLSX file, optional
 * column headers for a CSV file without a header line, the sheet names of a node spreadsheet and the column
 * defaults.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FileData {

    @XmlElement()
    private String path;

    /**
     * Comma-separated column names used instead of the first line of a CSV file.
     */
    @XmlElement()
    private String headers;

    @XmlElement()
    private String userNodeSheetName;

    @XmlElement()
    private String groupNodeSheetName;

    @XmlElement()
    private String autoshareNodeSheetName;

    @XmlElement()
    private String videoshareNodeSheetName;

    @XmlElement()
    private String incidentshareNodeSheetName;

    @XmlElement()
    private String supervisorNodeSheetName;

    /**
     * JAXB fills this list from the defaults element; defaultValues is derived from it.
     */
    @XmlElementWrapper(name = "defaults")
    @XmlElement(name = "default")
    private List<Default> defaults = new ArrayList<>();

    /**
     * Filled from the defaults list by mapDefaultValues, keyed by column name.
     */
    private Map<String, String> defaultValues = new HashMap<>();

    public String getPath() {
        return path;
    }

    public String getHeaders() {
        return headers;
    }

    public String getUserNodeSheetName() {
        return userNodeSheetName;
    }

    public String getGroupNodeSheetName() {
        return groupNodeSheetName;
    }

    public String getAutoshareNodeSheetName() {
        return autoshareNodeSheetName;
    }

    public String getVideoshareNodeSheetName() {
        return videoshareNodeSheetName;
    }

    public String getIncidentshareNodeSheetName() {
        return incidentshareNodeSheetName;
    }

    public String getSupervisorNodeSheetName() {
        return supervisorNodeSheetName;
    }

    public Map<String, String> getDefaultValues() {
        return defaultValues;
    }

    /**
     * Must be called after unmarshalling, since JAXB fills only the defaults list. With no defaults the existing map
     * is kept.
     */
    public void mapDefaultValues() {
        // With no defaults the existing map is kept; an empty list gives an empty map.
        if (defaults == null || defaults.isEmpty()) {
            return;
        }

        // toMap throws IllegalStateException when two defaults name one column and
        // NullPointerException when a value is null; the new map replaces the old one.
        defaultValues = defaults.stream().collect(Collectors.toMap(Default::getColumn, Default::getValue));
    }
}
