/*
 * Queries and maintains user pairing profiles, which link a user to a pairing type and a host MAC
 * address. There are finders by user, type and MAC, and count checks for MACs and types.
 * Replication support relies on the entity version column: getMaxHibernateVersionNumber gives a
 * high-water mark, which processAll and findForReplication then compare with a strict
 * greater-than. Two native SQL methods count or delete Bluetooth profiles whose MAC lies outside a
 * given range.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.logic.device.MacAddressRange;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.UserPairingProfile_;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.criteria.JoinType;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class UserPairingProfileDao extends DAO<UserPairingProfile> {

    public UserPairingProfileDao() {
        super(UserPairingProfile.class);
    }

    /**
     * Assumes at most one profile per user and type, because the result goes through
     * findUniqueByCriteria.
     */
    public UserPairingProfile find(PssUserOrGroup operator, UserPairingType type) {
        JpaCriteriaQuery<UserPairingProfile> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(UserPairingProfile_.user), operator));
            predicates.add(criteriaBuilder.equal(root.get(UserPairingProfile_.type), type));
        });
        return findUniqueByCriteria(query);
    }

    public List<UserPairingProfile> find(PssUserOrGroup operator) {
        JpaCriteriaQuery<UserPairingProfile> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(UserPairingProfile_.user), operator));
        });
        return findByCriteria(query);
    }

    /**
     * Counts matches instead of loading entities. The MAC is compared exactly as passed, without
     * changing its case.
     */
    public boolean isMacInUse(String mac) {
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            criteriaQuery.select(criteriaBuilder.count(root));
            predicates.add(criteriaBuilder.equal(root.get(UserPairingProfile_.hostMacAddress), mac));
        }, Long.class);
        final Long count = findUniqueResult(query);
        return (count != null) && (count > 0);
    }

    /**
     * Returns the first profile with this MAC, of any type, or null. Case is not adjusted here,
     * unlike findUserForMac.
     */
    public UserPairingProfile findProfileForMac(String mac) {
        JpaCriteriaQuery<UserPairingProfile> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(UserPairingProfile_.hostMacAddress), mac));
        });
        final List<UserPairingProfile> resultList = getList(query);
        return resultList.isEmpty() ? null : resultList.get(0);
    }

    public PssUserOrGroup findUserForMac(String mac) {
        // Returning early here keeps mac.toLowerCase() below from being called on null.
        if (mac == null) {
            return null;
        }
        JpaCriteriaQuery<UserPairingProfile> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            // The user is fetched in the same query, so getUser() below returns a loaded user
            // instead of a lazy reference.
            root.fetch(UserPairingProfile_.user, JoinType.LEFT);
            predicates.add(criteriaBuilder.equal(root.get(UserPairingProfile_.hostMacAddress), mac.toLowerCase()));
            // BLE_POOL_MASTER profiles are skipped, so the MAC only resolves to a user through the
            // other pairing types.
            predicates.add(criteriaBuilder.notEqual(root.get(UserPairingProfile_.type), UserPairingType.BLE_POOL_MASTER));
        });
        final UserPairingProfile profile = findUniqueByCriteria(query);
        return profile == null ? null : profile.getUser();
    }

    /**
     * Passes each profile with version strictly greater than startVersionNumber to the processor.
     * For example, a start of 0 includes every profile whose version is above 0.
     */
    public void processAll(long startVersionNumber, QueryResultProcessor<UserPairingProfile> processor) {
        JpaCriteriaQuery<UserPairingProfile> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            root.fetch(UserPairingProfile_.user, JoinType.LEFT);
            predicates.add(criteriaBuilder.greaterThan(root.get(UserPairingProfile_.version), startVersionNumber));
        });
        processResultsWithNoJoinsByCriteria(query, processor);
    }


    /**
     * Delegates unchanged. deleteAndFlush depends on it to send the delete to the database right
     * away.
     */
    @Override
    public void flush() {
        super.flush();
    }

    public void deleteAndFlush(UserPairingProfile entity) {
        delete(entity);
        flush();
    }

    public boolean isTypeInUse(UserPairingType type) {
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            criteriaQuery.select(criteriaBuilder.count(root));
            predicates.add(criteriaBuilder.equal(root.get(UserPairingProfile_.type), type));
        }, Long.class);
        final Long count = findUniqueResult(query);
        return (count != null) && (count > 0);
    }

    /**
     * max() over an empty table yields null, which is mapped to 0. A caller can pass the result to
     * processAll or findForReplication, which then return only later changes.
     */
    public Long getMaxHibernateVersionNumber() {
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            criteriaQuery.select(criteriaBuilder.max(root.get(UserPairingProfile_.version)).asLong());
        }, Long.class);
        final Long max = findUniqueResult(query);
        return max == null ? 0 : max;
    }

    /**
     * Pages by id in ascending order. The next call passes the last id of the previous page as
     * minimumId. For example, with maxResults 100 and a page ending at id 250, the next page
     * starts above 250.
     */
    public List<UserPairingProfile> findForReplication(long minHibernateVersion, long minimumId, int compatVersion, int maxResults) {
        JpaCriteriaQuery<UserPairingProfile> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.greaterThan(root.get(UserPairingProfile_.version), minHibernateVersion));
            predicates.add(criteriaBuilder.greaterThan(root.get(UserPairingProfile_.id), minimumId));
            // Clients below compatibility version 2 only get types ordered before BLE_POOL_MASTER.
            // The enum is compared by its stored ordinal, so the order of the constants decides
            // which types pass.
            if (compatVersion < 2) {
                predicates.add(criteriaBuilder.lessThan(root.get(UserPairingProfile_.type), UserPairingType.BLE_POOL_MASTER));
            }
            criteriaQuery.orderBy(criteriaBuilder.asc(root.get(UserPairingProfile_.id)));
        });
        return findByCriteria(query, maxResults);
    }

    /**
     * The MAC bounds are compared as strings, so the result depends on stored addresses and range
     * limits using the same format and letter case. Rows with a null host_mac_address match
     * neither comparison and are not counted.
     */
    public int countOutOfRangeBluetoothPairingProfiles(MacAddressRange range) {
        final String sql = "select count(*) as n from user_ble_profile ble "
                + " where type = :type "
                + " and ( host_mac_address < :min "
                + " or host_mac_address > :max ) ";
        // The count column is aliased "n" and read back as an INTEGER scalar, then cast to int.
        return (int) createSQLQuery(sql)
                .addScalar("n", StandardBasicTypes.INTEGER)
                .setParameter("type", UserPairingType.BLUETOOTH.ordinal(), StandardBasicTypes.INTEGER)
                .setParameter("min", range.getMinMacRange(), StandardBasicTypes.STRING)
                .setParameter("max", range.getMaxMacRange(), StandardBasicTypes.STRING)
                .uniqueResult();
    }

    /**
     * Uses the same filter as the count above, so a count taken first predicts how many rows this
     * removes. Returns the number of rows deleted.
     */
    public int deleteOutOfRangeBluetoothPairingProfiles(MacAddressRange range) {
        final String sql = "Delete from user_ble_profile "
                + " where type = :type "
                + " and ( host_mac_address < :min "
                + " or host_mac_address > :max ) ";
        final SQLQuery<?> query = createSQLQuery(sql);
        query.setParameter("type", UserPairingType.BLUETOOTH.ordinal(), StandardBasicTypes.INTEGER);
        query.setParameter("min", range.getMinMacRange(), StandardBasicTypes.STRING);
        query.setParameter("max", range.getMaxMacRange(), StandardBasicTypes.STRING);
        return query.executeUpdate();
    }

}
