package com.albenex.pss.user.importer.tool.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * One default value of an input column, written as {@code <default column="enabled">true</default>}; it is used
 * when the column is absent or blank in a row.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Default {

    /**
     * FileData keys its default map by this column, so each column should have only one default.
     */
    @XmlAttribute()
    private String column;

    @XmlValue()
    private String value;

    public String getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }
}
