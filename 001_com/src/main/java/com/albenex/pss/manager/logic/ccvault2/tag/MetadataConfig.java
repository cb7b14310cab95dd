/*
 * One metadata property in the agency configuration's items list. Every field is a wrapper or
 * reference type, so an absent flag reads as null, not false. sortOrder and filterType are enums
 * that accept either case form of their names.
 */
package com.albenex.pss.manager.logic.ccvault2.tag;

import java.util.List;

public class MetadataConfig {
  public Boolean preconfigured;
  public List<MetadataConfigValue> values;
  public Boolean searchable;
  public Boolean correlated;
  public Boolean deletionComplete;
  public String jcrPropertyId;
  public String valuesUrl;
  public String displayName;
  public Boolean canToggleAvailableOnDeviceOption;
  public SortOrder sortOrder;
  public Boolean filterable;
  public FilterType filterType;
  public Boolean groupable;
  public Boolean defaultOrderByProperty;
  public Boolean isTextValues;
  public Boolean availOnSiDevice;
  public String id;
  public Long lastModified;
}
