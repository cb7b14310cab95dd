/*
 * Reads and replaces the set of VDS site bandwidth rules. getRules lists live rules, meaning those
 * without a deletion timestamp, ordered by name. updateRules matches incoming rules to those live
 * rules by id, then saves new ones and updates existing ones in place.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule_;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class VdsSiteBandwidthRuleDao extends DAO<VdsSiteBandwidthRule> {

    private final static Log LOG = Log.makeLog();

    public VdsSiteBandwidthRuleDao() {
        super(VdsSiteBandwidthRule.class);
    }

    /**
     * Rows with a deletion timestamp are treated as removed and left out of the result.
     */
    public List<VdsSiteBandwidthRule> getRules() {
        final JpaCriteriaQuery<VdsSiteBandwidthRule> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.isNull(root.get(VdsSiteBandwidthRule_.deletionTimeStamp)));
            criteriaQuery.orderBy(criteriaBuilder.asc(root.get(VdsSiteBandwidthRule_.name)));
        });
        return findByCriteria(query);
    }

    /**
     * Live rules left unmatched by newRules are not deleted; they are only logged. For example,
     * with current ids 1 and 2 and new rules [id 1, no id], rule 1 is updated, the new rule is
     * saved, and rule 2 is logged.
     */
    public void updateRules(List<VdsSiteBandwidthRule> newRules) {
        // need to have own copy for removal of handled rules
        final List<VdsSiteBandwidthRule> current = getRules();
        final Map<Long,VdsSiteBandwidthRule> originals = new HashMap<>();
        for (VdsSiteBandwidthRule rule : current) {
            originals.put(rule.getId(), rule);
        }
        for (VdsSiteBandwidthRule newRule : newRules) {
            // A new rule with a null id, or an id not among live rules, counts as new and goes to
            // save.
            final VdsSiteBandwidthRule oldRule = newRule.getId() == null ? null : originals.get(newRule.getId());
            if (oldRule == null) {
                save(newRule);
            } else {
                // The new values are copied onto the loaded original, and that original is the
                // object updated.
                oldRule.update(newRule);
                update(oldRule);
                // Removing the matched id means that if the same id appears twice in newRules, the
                // second occurrence finds no entry and goes to save.
                originals.remove(newRule.getId());
            }
        }
        if (!originals.isEmpty()) {
            LOG.error("Unresolved site bandwidth rules: %s", StringUtil.join(originals.values().toArray()));
        }
    }

    public VdsSiteBandwidthRule getById(long id) {
        return get(id);
    }

}
