/*
 * Lists custom field validators and replaces the stored set with an incoming list: validators
 * missing from it are detached from the given fields and deleted, and the rest are saved or
 * updated.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator_;
import com.albenex.pss.util.CollectionUtil;

import java.util.List;
import java.util.Set;

public class CustomFieldValidatorDao extends DAO<CustomFieldValidator> {

    public CustomFieldValidatorDao() {
        super(CustomFieldValidator.class);
    }

    /**
     * Ordered by name only when sort is true.
     */
    public List<CustomFieldValidator> find(boolean sort) {
        var query = buildCriteriaQuery((cb, cq, r, predicates) -> {
            if (sort) {
                cq.orderBy(cb.asc(r.get(CustomFieldValidator_.name)));
            }
        });

        return findByCriteriaWithFetchJoins(query);
    }

    public void updateAll(List<CustomFieldValidator> validators, List<CustomField> allFields) {
        List<CustomFieldValidator> existing = find(false);
        // These are the existing validators absent from the incoming list. Field references to
        // them are cleared before the delete, so no field is left pointing at a removed row.
        Set<CustomFieldValidator> deleteSet = CollectionUtil.subtract(existing, validators);

        // ensure that there are no references to deleted validators left
        allFields.stream()
                .filter(f -> deleteSet.contains(f.getValidator()))
                .forEach(f -> f.setValidator(null));
        for (CustomFieldValidator deleted : deleteSet) {
            delete(deleted);
        }

        // evict existing validator entities from the session before they are updated
        for (CustomFieldValidator alreadyExists : CollectionUtil.intersection(existing, validators)) {
            evict(alreadyExists);
        }
        // New validators are inserted; the others are updated from the incoming state.
        for (CustomFieldValidator validator : validators) {
            if (validator.isTransient()) {
                save(validator);
            } else {
                update(validator);
            }
        }
    }

}
