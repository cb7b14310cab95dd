package com.albenex.pss.licence.model;

/**
 * If present then the licence has additional content to control what the base grants can be.
 */
public class PssLicenceConstraints {
    /** Maximum number of valid days, if capped. */
    public Integer maxValidForDays;
}
