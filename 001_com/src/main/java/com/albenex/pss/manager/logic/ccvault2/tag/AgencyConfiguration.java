/*
 * Gson target for the agency metadata configuration that getTags parses; every field is a wrapper
 * or reference type, so a missing JSON key stays null instead of taking a default.
 */
package com.albenex.pss.manager.logic.ccvault2.tag;

import java.util.List;

public class AgencyConfiguration {
  public List<MetadataConfig> items;
  public Long globalRetentionPeriodMs;
  public Boolean globalExpungeEnabled;
  public TagCategorySource tagsCategoriesSource;
  public Boolean isRootAgency;
  public Long globalExpungePeriodMs;
  public List<TitleConfig> titles;
  public String selectedTitle;
  public Long globalRecoveryPeriodMs;
}
