/*
 * REST resource for creating, listing, updating and soft-deleting site bandwidth rules. Listing
 * uses a read-only database context. Writes use a writable context that is audited and committed
 * before return. Create and update reject case-insensitive duplicate names, then copy a validated
 * request body into the entity through updateFromAdto. Update and delete notify the logic layer
 * after commit.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleAdto;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleProfileEntryAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@PssPermissionRequired(PssPermission.BANDWIDTH_RULES_VIEW)
public class BandwidthRulesResource extends PssSubResource {

  public BandwidthRulesResource(PssResourceContext resourceContext) {
    super(resourceContext);
  }


  @GET
  public List<BandwidthRuleAdto> getBandwidthRules() {
    // The context is closed by try-with-resources. Every rule from getRules is returned, each
    // converted with the second argument true.
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      List<VdsSiteBandwidthRule> bandwidthRules = ctxt.db.vdsSiteBandwidthRules.getRules();
      return bandwidthRules.stream().map(rule->new BandwidthRuleAdto(rule, true)).collect(Collectors.toList());
    }
  }


  @POST
  @PssPermissionRequired(PssPermission.BANDWIDTH_RULES_EDIT)
  public BandwidthRuleAdto createBandwidthRule(BandwidthRuleAdto adto) {
    // A missing body is answered with 400 and a plain-text message.
    if (adto == null) {
      throw new WebApplicationException(Response
          .status(Response.Status.BAD_REQUEST)
          .entity("Settings data not sent")
          .build());
    }

    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      List<VdsSiteBandwidthRule> rules = ctxt.db.vdsSiteBandwidthRules.getRules();
      // The duplicate-name check runs before validation, so a duplicate name is reported even if
      // other fields are also invalid.
      if(isBandwidthRuleDuplicateName(adto, rules)) throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorBandwidthRuleDuplicateName");

      // updateFromAdto validates first, so an invalid rule throws before save and nothing is
      // committed.
      VdsSiteBandwidthRule rule = updateFromAdto(new VdsSiteBandwidthRule(), adto);
      ctxt.db.vdsSiteBandwidthRules.save(rule);

      // The audit entry is written before commit, within the same open context.
      getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.BANDWIDTH_RULES_CREATE, name(rule));

      ctxt.commit();
      return new BandwidthRuleAdto(rule, true);
    }
  }


  @PUT
  @Path("/{ruleId:\\d+}")
  @PssPermissionRequired(PssPermission.BANDWIDTH_RULES_EDIT)
  public BandwidthRuleAdto updateBandwidthRule(BandwidthRuleAdto adto,
                                               @PathParam("ruleId") long ruleId) {
    if (adto == null) {
      throw new WebApplicationException(Response
          .status(Response.Status.BAD_REQUEST)
          .entity("Settings data not sent")
          .build());
    }

    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      List<VdsSiteBandwidthRule> rules = ctxt.db.vdsSiteBandwidthRules.getRules();
      // The check excludes the rule whose id equals adto.id, which is the body's id and not the
      // path's ruleId.
      if(isBandwidthRuleDuplicateName(adto, rules)) throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorBandwidthRuleDuplicateName");

      VdsSiteBandwidthRule rule = findRule(ctxt, ruleId);
      ctxt.db.vdsSiteBandwidthRules.update(updateFromAdto(rule, adto));

      getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.BANDWIDTH_RULES_UPDATE, name(rule));

      ctxt.commit();

      // Called only after a successful commit; an exception before commit skips the notification.
      getLogic().bandwidthRuleUpdated(rule, getAuditSession());

      return new BandwidthRuleAdto(rule, true);
    }
  }


  @DELETE
  @Path("/{ruleId:\\d+}")
  @PssPermissionRequired(PssPermission.BANDWIDTH_RULES_EDIT)
  public void deleteBandwidthRule(@PathParam("ruleId") long ruleId) {
    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      VdsSiteBandwidthRule rule = findRule(ctxt, ruleId);
      
      // Deleting a rule already marked deleted writes nothing and logs no audit entry, but still
      // commits and still notifies the logic layer.
      if(!rule.isDeleted()) {
        getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.BANDWIDTH_RULES_DELETE, name(rule));

        rule.delete();
        ctxt.db.vdsSiteBandwidthRules.update(rule);  
      }

      ctxt.commit();

      getLogic().bandwidthRuleUpdated(rule, getAuditSession());
    }
  }


  /**
   * Validates, then overwrites the name, group and slow flag. It rebuilds the rate limit profile
   * from scratch, so previous entries are replaced rather than merged; an empty entry list yields
   * a profile with zero entries.
   */
  private static VdsSiteBandwidthRule updateFromAdto(VdsSiteBandwidthRule rule, BandwidthRuleAdto ruleAdto) {
    String failed = validateBandwidthRule(ruleAdto);
    if(failed != null) throw new WebApplicationException(Response
        .status(Response.Status.BAD_REQUEST)
        .entity(failed)
        .build());

    rule.setName(ruleAdto.name);
    rule.setBandwidthGroup(ruleAdto.bandwidthGroup);
    rule.setSlow(ruleAdto.slow);

    List<VdsRateLimitProfile.Entry> entriesList = new ArrayList<>();

    for (BandwidthRuleProfileEntryAdto entryAdto : ruleAdto.ruleProfileEntries) {
      VdsRateLimitProfile.Entry entry = new VdsRateLimitProfile.Entry();
      entry.daysOfWeek = entryAdto.daysOfWeek;
      entry.startTime = entryAdto.startTime;
      entry.endTime = entryAdto.endTime;
      entry.maxRateKpbs = entryAdto.maxRateKbps;
      entriesList.add(entry);
    }
    VdsRateLimitProfile rlProfile = new VdsRateLimitProfile();
    rlProfile.entries = entriesList.toArray(new VdsRateLimitProfile.Entry[0]);
    rule.setRateLimitProfile(rlProfile);

    return rule;
  }

  private static String validateBandwidthRule(BandwidthRuleAdto adto) {
    // Returns the first failing message, or null when everything passes; the name is trimmed only
    // for this check and stored untrimmed.
    if(adto.name.trim().isEmpty()) return "The bandwidth rule must have a name";
    for (BandwidthRuleProfileEntryAdto rule : adto.ruleProfileEntries) {
      // Values from 2 to 254 are accepted; 254 sets bits 1 to 7, and 0 and 1 are rejected.
      if(rule.daysOfWeek<2 || rule.daysOfWeek>254) return "daysOfWeek must be between 2 and 254 (bit-map)";
      if(rule.startTime<0 || rule.startTime>86340) return "startTime must be between 0 and 86340";
      if(rule.endTime<1 || rule.endTime>86400) return "endTime must be between 1 and 86400";
      // Start must be strictly before end, so start 100 with end 100 is rejected even though each
      // value is in range.
      if(rule.startTime>=rule.endTime) return "startTime must be earlier than the endTime";
      if(rule.maxRateKbps<1 || rule.maxRateKbps>9999999) return "maxRateKbps must be between 1 and 9999999";
    }
    return null;
  }


  /**
   * Label used in audit entries; names longer than 30 characters are shortened.
   */
  public static String name(VdsSiteBandwidthRule rule) {
    return "BandwidthRule '" + StringUtil.shorten(rule.getName(), 30) + "'";
  }


  /**
   * Shared by update and delete; loads through getLocked and answers 404 when no rule has that id.
   */
  private VdsSiteBandwidthRule findRule(PssHibernateThreadContext ctxt, long id) {
    VdsSiteBandwidthRule rule = ctxt.db.vdsSiteBandwidthRules.getLocked(id);
    if (rule == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
    return rule;
  }


  /**
   * @return true if another bandwidth rule with the same name exists.
   */
  private boolean isBandwidthRuleDuplicateName(BandwidthRuleAdto adto, List<VdsSiteBandwidthRule> rules) {
    // Names compare ignoring case, so "Office" and "office" clash.
    return rules.stream()
        .filter(entity -> !Objects.equals(entity.getId(), adto.id))
        .anyMatch(entity -> StringUtil.areEqualIgnoringCase(entity.getName(), adto.name));
  }
}
