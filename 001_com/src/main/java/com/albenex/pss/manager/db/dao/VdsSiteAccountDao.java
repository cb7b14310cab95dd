/*
 * Finds VDS site accounts by identifier, id or basestation, or lists them with or without deleted
 * ones. The overridden buildCriteriaQuery wraps every query in this class. Before the caller's
 * predicates run, it adds a fetch of the bandwidth rule and a left join to the basestation, so
 * each finder, including processAll, gets these joins without repeating them.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteAccount_;

import jakarta.persistence.criteria.JoinType;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class VdsSiteAccountDao extends DAO<VdsSiteAccount> {

    public VdsSiteAccountDao() {
        super(VdsSiteAccount.class);
    }

    /**
     * Deleted accounts are excluded, so a deleted account's identifier never resolves here.
     */
    public VdsSiteAccount find(String identifier) {
        final JpaCriteriaQuery<VdsSiteAccount> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(VdsSiteAccount_.identifier), identifier));
            predicates.add(criteriaBuilder.notEqual(root.get(VdsSiteAccount_.state), VdsSiteAccount.VdsSiteState.DELETED));
        });
        return findUniqueByCriteria(query);
    }

    /**
     * Unlike the identifier lookup, deleted accounts are not excluded.
     */
    public VdsSiteAccount find(long id) {
        final JpaCriteriaQuery<VdsSiteAccount> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(VdsSiteAccount_.id), id));
        });
        return findUniqueByCriteria(query);
    }

    public VdsSiteAccount findForBasestation(Basestation basestation) {
        final JpaCriteriaQuery<VdsSiteAccount> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            // A null basestation is passed as a typed null literal rather than as a raw null.
            predicates.add(criteriaBuilder.equal(root.get(VdsSiteAccount_.basestation),
                    basestation == null ? criteriaBuilder.nullLiteral(Basestation.class) : basestation));
            // Sorting state in descending order and limiting to one row means the account with the
            // highest state value wins when several share the basestation.
            criteriaQuery.orderBy(criteriaBuilder.desc(root.get(VdsSiteAccount_.state)));
        });
        return findUniqueByCriteria(query, 1);
    }

    /**
     * Returns every non-deleted account through findByCriteriaWithFetchJoins, so its results still
     * carry the joins added by the override.
     */
    public List<VdsSiteAccount> findLiveWithJoins() {
        final JpaCriteriaQuery<VdsSiteAccount> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.notEqual(root.get(VdsSiteAccount_.state), VdsSiteAccount.VdsSiteState.DELETED));
        });
        return findByCriteriaWithFetchJoins(query);
    }

    /**
     * With includeDeleted false this matches findLiveWithJoins. With true, no state predicate is
     * added.
     */
    public List<VdsSiteAccount> getVdsSiteAccounts(boolean includeDeleted) {
        final JpaCriteriaQuery<VdsSiteAccount> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            if (!includeDeleted) {
                predicates.add(criteriaBuilder.notEqual(root.get(VdsSiteAccount_.state), VdsSiteAccount.VdsSiteState.DELETED));
            }
        });
        return findByCriteriaWithFetchJoins(query);
    }

    @Override
    protected JpaCriteriaQuery<VdsSiteAccount> buildCriteriaQuery(CriteriaQueryFunctionWithPredicates<VdsSiteAccount> queryFunction) {
        return super.buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            // A LEFT fetch keeps accounts that have no bandwidth rule, and loads the rule in the
            // same query.
            root.fetch(VdsSiteAccount_.bandwidthRule, JoinType.LEFT);
            root.join(VdsSiteAccount_.basestation, JoinType.LEFT);
            // The caller's function runs last, after the joins are in place, and can add its own
            // predicates and ordering.
            queryFunction.apply(criteriaBuilder, criteriaQuery, root, predicates);
        });
    }

    /**
     * Although no conditions are added, the query still carries the joins from the overridden
     * buildCriteriaQuery.
     */
    public void processAll(QueryResultProcessor<VdsSiteAccount> processor) {
        final JpaCriteriaQuery<VdsSiteAccount> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            // no additional conditions
        });
        processResultsWithNoJoinsByCriteria(query, processor);
    }

}
