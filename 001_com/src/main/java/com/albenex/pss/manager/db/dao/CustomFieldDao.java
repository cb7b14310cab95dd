/*
 * Loads and maintains custom field definitions, filtered by the purposes of a field family.
 * Queries are built as criteria lambdas passed to the inherited builders. The conditions and
 * validator of each field are either fetch-joined in the query or initialised after it, so callers
 * can read them outside the session. updateAll reconciles an incoming list against every stored
 * field of the family.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldCondition;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomField_;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class CustomFieldDao extends DAO<CustomField> {

    public CustomFieldDao() {
        super(CustomField.class);
    }

    /**
     * Deleted fields come back only when includeDeleted is true; without sort the order is
     * whatever the database returns.
     */
    public List<CustomField> find(boolean includeDeleted, boolean sort, CustomFieldFamily fieldFamily) {
        JpaCriteriaQuery<CustomField> query = buildCriteriaQuery((cb, cq, r, predicates) -> {
            predicates.add(r.get(CustomField_.purpose).in(fieldFamily.getPurposes()));
            if (!includeDeleted) {
                predicates.add(cb.isFalse(r.get(CustomField_.deleted)));
            }
            if (sort) {
                cq.orderBy(cb.asc(r.get(CustomField_.index)));
            }
        });
        List<CustomField> result = findByCriteria(query);
        // initialise known lazy fields to avoid LazyInitializationException
        result.forEach(this::initialiseField);
        return result;
    }

    /**
     * Forces the lazy conditions and validator to load; null passes through, so the call can wrap
     * a unique lookup that found nothing.
     */
    private CustomField initialiseField(CustomField field) {
        if (field != null) {
            Hibernate.initialize(field.getConditions());
            Hibernate.initialize(field.getValidator());
        }
        return field;
    }

    /**
     * Returns the first non-deleted computed auto-delete field, or null when there is none.
     */
    public CustomComputedAutoDeleteField findComputedAutoDeleteField_unittest() {
        JpaCriteriaQuery<CustomComputedAutoDeleteField> query = buildCriteriaQueryAutoDelete((cb, cq, r, predicates) -> {
            predicates.add(cb.isFalse(r.get(CustomComputedAutoDeleteField_.deleted)));
        });
        List<CustomComputedAutoDeleteField> matches = findByCriteriaWithFetchJoins(query, CustomComputedAutoDeleteField.class);
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Left fetch joins load conditions and validator in the same query while still returning
     * fields that have neither; the caller's predicates are added after the joins.
     */
    private JpaCriteriaQuery<CustomField> buildCriteriaQueryWithJoins(CriteriaQueryFunctionWithPredicates<CustomField> queryFunction) {
        return buildCriteriaQuery((cb, cq, r, predicates) -> {
            r.fetch(CustomField_.conditions, JoinType.LEFT);
            r.fetch(CustomField_.validator, JoinType.LEFT);
            queryFunction.apply(cb, cq, r, predicates);
        });
    }

    private JpaCriteriaQuery<CustomComputedAutoDeleteField> buildCriteriaQueryAutoDelete(CriteriaQueryFunctionWithPredicates<CustomComputedAutoDeleteField> queryFunction) {
        return buildCriteriaQueryForClass((cb, cq, r, predicates) -> {
            r.fetch(CustomComputedAutoDeleteField_.conditions, JoinType.LEFT);
            r.fetch(CustomComputedAutoDeleteField_.validator, JoinType.LEFT);
            queryFunction.apply(cb, cq, r, predicates);
        }, CustomComputedAutoDeleteField.class);
    }

    public void updateAll(CustomFieldFamily fieldFamily, List<CustomField> customFields) {
        // map newFields to their dao eqivalents
        Map<CustomField, CustomField> fieldMapping = new HashMap<>();
        // Deleted fields are loaded too, so a previously deleted field can be matched and reused
        // rather than inserted again.
        List<CustomField> allFields = find(true, false, fieldFamily);
        for (CustomField f : new ArrayList<>(customFields)) {
            // Each match is removed from allFields, so one stored field is never claimed twice and
            // only unmatched ones are left for the final loop.
            CustomField mappedTo = findAndRemoveMatch(f, allFields);
            if (mappedTo != null) {
                mappedTo.copyFrom(f);
            } else {
                // With no stored match the incoming object itself becomes the target and is marked
                // transient for insertion.
                mappedTo = f;
                f.makeTransient();
            }
            fieldMapping.put(f, mappedTo);
        }
        // update conditions
        for (CustomField f : fieldMapping.values()) {
            // Conditions still point at incoming objects; the map swaps each for its persisted
            // counterpart before anything is saved, and a field that is not a map key becomes
            // null.
            for (CustomFieldCondition condition : f.getConditions())
                condition.setField(fieldMapping.get(condition.getField()));
        }
        // save the new object graph
        for (CustomField f : fieldMapping.values()) {
            // Only fields marked transient above are saved, and their transient identity is
            // dropped after the save.
            if (f.isTransient()) {
                save(f);
                f.dropTransientIdentity();
            }
        }
        // remove anything that is left
        for (CustomField f : allFields) {
            // Stored fields that nothing matched are soft-deleted, lose their conditions and drop
            // the event category flag.
            f.setDeleted(true);
            f.setIndex(1000000); // don't interfere with stuff
            f.getConditions().clear();
            f.setIsEventCategory(false);
        }
    }

    /**
     * A stored field matches when it is transient with the same id, or when value type, purpose
     * and field type are equal and either the names are equal or the incoming field is SINGLETON.
     * So a SINGLETON field renamed from Site to Location keeps its stored row, while a
     * non-singleton one is inserted as new and the old row is soft-deleted. The first match in
     * list order wins.
     */
    private CustomField findAndRemoveMatch(CustomField newField, List<CustomField> allFields) {
        CustomField.CustomFieldCardinality validity = newField.getFieldCardinality();
        CustomField field = allFields
                .stream()
                .filter(f -> (f.isTransient() && Objects.equals(f.getId(), newField.getId())
                ||
                ((validity == CustomField.CustomFieldCardinality.SINGLETON || StringUtil.areEqual(f.getName(), newField.getName())) &&
                f.getValueType() == newField.getValueType() &&
                f.getPurpose() == newField.getPurpose() &&
                f.getFieldType() == newField.getFieldType())))
                .findFirst()
                .orElse(null);
        if (field != null) {
            allFields.remove(field);
        }
        return field;
    }

    public CustomField get(long id) {
        return super.get(id);
    }

    /**
     * Matches the exact name within the family's purposes; deleted fields are not excluded.
     */
    public List<CustomField> find(CustomFieldFamily family, String name) {
        JpaCriteriaQuery<CustomField> query = buildCriteriaQueryWithJoins((cb, cq, r, predicates) -> {
            predicates.add(cb.equal(r.get(CustomField_.name), name));
            predicates.add(r.get(CustomField_.purpose).in(family.getPurposes()));
        });
        return findByCriteria(query);
    }

    /**
     * Finds the single non-deleted MEDIA field flagged as event category.
     */
    public CustomField getEventCategory() {
        JpaCriteriaQuery<CustomField> query = buildCriteriaQueryWithJoins((cb, cq, r, predicates) -> {
            predicates.add(cb.equal(r.get(CustomField_.purpose), CustomField.CustomFieldPurpose.MEDIA));
            predicates.add(cb.isTrue(r.get(CustomField_.isEventCategory)));
            predicates.add(cb.isFalse(r.get(CustomField_.deleted)));
        });
        return initialiseField(findUniqueByCriteria(query));
    }

}
