/*
 * Holds the JDBC settings of a SQL source as JAXB binds them from XML: a connection string, a
 * driver folder and class name, nine select-query strings and a list of column defaults. The
 * defaults arrive as a list of Default entries. They become a usable column-to-value map only
 * after mapDefaultValues has run; until then getDefaultValues returns an empty map.
 */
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
 * FIELD access makes JAXB read and write the fields directly, so the setters below take no part in
 * unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SqlConnection {

    @XmlElement()
    private String connectionString;

    @XmlElement()
    private String driverFolderPath;

    @XmlElement()
    private String driverClassName;

    @XmlElement()
    private String userSelectQuery;

    @XmlElement()
    private String groupSelectQuery;

    @XmlElement()
    private String roleSelectQuery;

    @XmlElement()
    private String memberOfSelectQuery;

    @XmlElement()
    private String autoshareSelectQuery;

    @XmlElement()
    private String videoshareSelectQuery;

    @XmlElement()
    private String incidentshareSelectQuery;

    @XmlElement()
    private String supervisedSelectQuery;

    @XmlElement()
    private String wifiNetworkSelectQuery;

    /**
     * Read from <defaults><default>…</default></defaults>; the empty initial list lets
     * mapDefaultValues call isEmpty even when the XML has no defaults block.
     */
    @XmlElementWrapper(name = "defaults")
    @XmlElement(name = "default")
    private List<Default> defaults = new ArrayList<>();

    /**
     * Maps each column name to its default value and is filled only by mapDefaultValues, which
     * replaces it rather than merging into it.
     */
    private Map<String, String> defaultValues = new HashMap<>();

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getDriverFolderPath() {
        return driverFolderPath;
    }

    public void setDriverFolderPath(String driverJarPath) {
        this.driverFolderPath = driverJarPath;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUserSelectQuery() {
        return userSelectQuery;
    }

    public void setUserSelectQuery(String userSelectQuery) {
        this.userSelectQuery = userSelectQuery;
    }

    public String getGroupSelectQuery() {
        return groupSelectQuery;
    }

    public void setGroupSelectQuery(String groupSelectQuery) {
        this.groupSelectQuery = groupSelectQuery;
    }

    public String getRoleSelectQuery() {
        return roleSelectQuery;
    }

    public void setRoleSelectQuery(String roleSelectQuery) {
        this.roleSelectQuery = roleSelectQuery;
    }

    public String getMemberOfSelectQuery() {
        return memberOfSelectQuery;
    }

    public void setMemberOfSelectQuery(String memberOfSelectQuery) {
        this.memberOfSelectQuery = memberOfSelectQuery;
    }

    public String getAutoshareSelectQuery() {
        return autoshareSelectQuery;
    }

    public void setAutoshareSelectQuery(String autoshareSelectQuery) {
        this.autoshareSelectQuery = autoshareSelectQuery;
    }

    public String getVideoshareSelectQuery() {
        return videoshareSelectQuery;
    }

    public void setVideoshareSelectQuery(String videoshareSelectQuery) {
        this.videoshareSelectQuery = videoshareSelectQuery;
    }

    public String getIncidentshareSelectQuery() {
        return incidentshareSelectQuery;
    }

    public void setIncidentshareSelectQuery(String incidentshareSelectQuery) {
        this.incidentshareSelectQuery = incidentshareSelectQuery;
    }

    public String getSupervisedSelectQuery() {
        return supervisedSelectQuery;
    }

    public void setSupervisedSelectQuery(String supervisedSelectQuery) {
        this.supervisedSelectQuery = supervisedSelectQuery;
    }

    public String getWifiNetworkSelectQuery() {
        return wifiNetworkSelectQuery;
    }

    public void setWifiNetworkSelectQuery(String wifiNetworkSelectQuery) {
        this.wifiNetworkSelectQuery = wifiNetworkSelectQuery;
    }

    /**
     * Returns the live map itself, so changes a caller makes write into this object, and a later
     * mapDefaultValues call is seen only by fetching the map again.
     */
    public Map<String, String> getDefaultValues() {
        return defaultValues;
    }

    public void mapDefaultValues() {
        // With no defaults the current map is kept, which is empty unless an earlier call filled
        // it.
        if (defaults.isEmpty()) {
            return;
        }

        // Each Default becomes one entry keyed by its column; Collectors.toMap throws
        // IllegalStateException if two entries share a column and NullPointerException on a null
        // value.
        defaultValues = defaults.stream().collect(Collectors.toMap(Default::getColumn, Default::getValue));
    }

}
