/*
 * Manages basestation records, telling the single local basestation apart from remote ones by the
 * local flag. Each basestation is identified by a nonzero random int id plus a UUID string. A
 * remote basestation first seen without a UUID gets a generated placeholder and the wrongUuid
 * flag, and later lookups with the real UUID still find that row and replace the placeholder.
 * Lookups that return basestations eagerly fetch the location and the location's basestation with
 * left joins, so basestations without a location are still returned.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AuditLocation_;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Basestation_;

import jakarta.persistence.criteria.JoinType;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class BasestationDao extends DAO<Basestation> {

    public BasestationDao() {
        super(Basestation.class);
    }

    /**
     * Creates the local row with a random nonzero id, a new UUID and the name "local" if none
     * exists. Either way the row is passed to Basestation.setupLocalBasestation.
     */
    public void createLocalBasestation() {
        JpaCriteriaQuery<Basestation> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) ->
                predicates.add(builder.isTrue(root.get(Basestation_.local)))
        );
        Basestation basestation = findUniqueByCriteria(criteriaQuery);
        if (basestation == null) {
            Random random = new Random();
            int randomId;
            do {
                randomId = random.nextInt();
            } while (randomId== 0);
            String uuid = UUID.randomUUID().toString();
            basestation = new Basestation(randomId, uuid, true, false, "local");
            save(basestation);
        }
        Basestation.setupLocalBasestation(basestation);
    }

    /**
     * The assert only fires when assertions are enabled; otherwise a null is returned when no
     * local row exists.
     */
    public Basestation getLocal() {
        JpaCriteriaQuery<Basestation> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) ->
                        predicates.add(builder.isTrue(root.get(Basestation_.local)))
        );
        Basestation basestation = findUniqueByCriteria(criteriaQuery);
        assert basestation != null;
        return basestation;
    }

    /**
     * Requires the local row to exist, as createLocalBasestation ensures. The new id is redrawn
     * until it is nonzero and no basestation already has it; find with a null UUID matches on the
     * random id alone. The changed entity is returned without a save call here.
     */
    public Basestation changeLocalIds() {
        JpaCriteriaQuery<Basestation> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) ->
                        predicates.add(builder.isTrue(root.get(Basestation_.local)))
        );
        Basestation basestation = findUniqueByCriteria(criteriaQuery);

        Random random = new Random();
        int randomId;
        do {
            randomId = random.nextInt();
        } while (randomId== 0 || find(randomId, null) != null);
        String uuid = UUID.randomUUID().toString();
        basestation.setRandomId(randomId);
        basestation.setUuid(uuid);

        return basestation;
    }

    /**
     * When no match exists and uuid is null, a random UUID is stored with wrongUuid set. When a
     * match exists that was flagged, a supplied UUID replaces the placeholder and clears the flag;
     * a correct UUID is never overwritten.
     */
    public Basestation findOrCreate(int randomId, String uuid, String name) {
        Basestation basestation = find(randomId, uuid);
        if (basestation == null) {
            boolean wrongUuid = false;
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                wrongUuid = true;
            }
            basestation = new Basestation(randomId, uuid, false, wrongUuid, name);
            save(basestation);
        } else {
            if (uuid!= null && basestation.isWrongUuid()) {
                basestation.setUuid(uuid);
                basestation.setWrongUuid( false);
            }
        }
        return basestation;
    }

    public Basestation find(long basestationId) {
        return get(basestationId);
    }

    public Basestation find(int randomId, String uuid) {
        JpaCriteriaQuery<Basestation> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) -> {
                    var locationJoin = root.fetch(Basestation_.location, JoinType.LEFT);
                    locationJoin.fetch(AuditLocation_.basestation, JoinType.LEFT);

                    predicates.add(builder.equal(root.get(Basestation_.randomId), randomId));
                    // With a UUID the match also accepts flagged rows, so a row holding a
                    // placeholder is found by its random id when the real UUID arrives. Without a
                    // UUID only the random id is compared.
                    if (uuid != null) {
                        predicates.add(builder.or(
                                builder.equal(root.get(Basestation_.uuid), uuid),
                                builder.isTrue(root.get(Basestation_.wrongUuid))
                        ));
                    }
                }
        );
        return findUniqueByCriteria(criteriaQuery);
    }

    public List<Basestation> getAllBasestationsRecordedAsConnected() {
        JpaCriteriaQuery<Basestation> criteriaQuery = buildCriteriaQuery(
            (builder, criteriaQuery1, basestationRoot, predicates) -> {
                    // Both conditions apply: the connected flag is set and the row is not the
                    // local basestation.
                    predicates.add(builder.isTrue(basestationRoot.get(Basestation_.connected)), builder.isFalse(basestationRoot.get(Basestation_.local)));
                }
        );
        return findByCriteria(criteriaQuery);
    }

    /**
     * Returns every remote basestation with its location fetched.
     */
    public List<Basestation> findNonLocal() {
        JpaCriteriaQuery<Basestation> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, basestationRoot, predicates) -> {
                    var locationJoin = basestationRoot.fetch(Basestation_.location, JoinType.LEFT);
                    locationJoin.fetch(AuditLocation_.basestation, JoinType.LEFT);
                    predicates.add(builder.isFalse(basestationRoot.get(Basestation_.local)) );
                }
        );
        return findByCriteria(criteriaQuery);
    }

}
