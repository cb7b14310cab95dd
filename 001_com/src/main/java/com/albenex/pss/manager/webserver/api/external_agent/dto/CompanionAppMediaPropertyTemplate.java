/*
 * Describes one media property template for the companion app. The is* Boolean flags select a kind
 * of input, while the validator fields, maxLength, maxItems, valid values and localized maps
 * constrain and label it.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.List;
import java.util.Map;

public class CompanionAppMediaPropertyTemplate {
	/**
	 * Every field is boxed or a collection, so a new instance has all fields null and unset
	 * options can be told apart from false or zero.
	 */
	public Boolean isText;
	public Boolean isTextList;
	public Boolean isEnumeration;
	public Boolean isCheckbox;
	public Boolean isTagList;
	public String name;
	public String displayName;
	public Boolean mandatory;
	public Integer timeout;
	public Integer numTextLines;
	public List<String> validValues;
	public List<String> validValueLabels;
	public List<Boolean> validValueCriticalities;
	public String validatorName;
	public String validatorPattern;
	public String validatorDescription;
	public Integer maxLength;
	public Integer maxItems;
	public Map<String, String> localizedDisplayName;
	public List<Map<String, String>> localizedValueValueLabels;
}
