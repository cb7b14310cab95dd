/*
 * Describes one media property for the companion app: kind flags, internal name and display label,
 * whether it is mandatory, a timeout, a text line count, allowed values and an optional validator
 * name, pattern and description. Boxed fields stay null when their key is absent.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CompanionAppMediaPropertyTemplateCdto {
	@SerializedName(value = "t")
	public Boolean isText;
	@SerializedName(value = "e")
	public Boolean isEnumeration;
	@SerializedName(value = "c")
	public Boolean isCheckbox;
	@SerializedName(value = "tl")
	public Boolean isTagList;
	@SerializedName(value = "n")
	public String name;
	@SerializedName(value = "d")
	public String displayName;
	@SerializedName(value = "m")
	public Boolean mandatory;
	@SerializedName(value = "to")
	public Integer timeout;
	@SerializedName(value = "l")
	public Integer numTextLines;
	/**
	 * Index i of this list matches index i of the label and criticality lists, so any edit must
	 * keep all three lists the same length.
	 */
	@SerializedName(value = "v")
	public List<String> validValues;
	@SerializedName(value = "vl")
	public List<String> validValueLabels; // parallel correspondence to validValues
	@SerializedName(value = "vc")
	public List<Boolean> validValueCriticalities; // parallel correspondence to validValues
	@SerializedName(value = "vn")
	public String validatorName;
	@SerializedName(value = "vp")
	public String validatorPattern;
	@SerializedName(value = "vd")
	public String validatorDescription;
}
