/*
 * Looks up, lists and updates import profiles by name, automatic flag and stored credentials. The
 * two list methods that depend on crsPoller query the database first and then filter in memory,
 * because crsPoller is read from the loaded profile object rather than from a queried column.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportProfile_;
import com.albenex.pss.manager.hibernate.DAO;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class ImportProfileDao extends DAO<ImportProfile> {
    public ImportProfileDao() {
        super(ImportProfile.class);
    }

    /**
     * Loads the profile by id and deletes that loaded instance.
     */
    public void delete(long id) {
        super.delete(super.get(id));
    }

    public ImportProfile get(long id) {
        return super.get(id);
    }

    public ImportProfile find(String name) {
        JpaCriteriaQuery<ImportProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(ImportProfile_.name), name));
        });
        return findUniqueByCriteria(query);
    }

    public List<ImportProfile> findAllSortedByName() {
        JpaCriteriaQuery<ImportProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            criteriaQuery.orderBy(builder.asc(root.get(ImportProfile_.name)));
        });
        return findByCriteriaWithFetchJoins(query);
    }

    public List<ImportProfile> findAllAutomatic() {
        JpaCriteriaQuery<ImportProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(ImportProfile_.automatic), true));
        });
        List<ImportProfile> profiles = findByCriteriaWithFetchJoins(query);
        // Keeps only the automatic profiles whose crsPoller is null.
        return (profiles.stream().filter(importProfile -> importProfile.getProfile().crsPoller == null).collect(Collectors.toList()));
    }

    public List<ImportProfile> findAllActiveCrsProfiles() {
        JpaCriteriaQuery<ImportProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Both authKey and secret must be present. After clearAllProfileSecrets this finds
            // nothing, since every secret is then null.
            predicates.add(builder.isNotNull(root.get(ImportProfile_.authKey)), builder.isNotNull(root.get(ImportProfile_.secret)));
        });
        List<ImportProfile> profiles = findByCriteriaWithFetchJoins(query);
        return profiles.stream().filter(importProfile -> importProfile.getProfile().crsPoller != null).collect(Collectors.toList());
    }

    /**
     * Sets the secret to null on every profile returned by findAll and passes each one to the
     * session for update.
     */
    public void clearAllProfileSecrets() {
        Session session = getSession(true);
        findAll().forEach(importProfile -> {
            importProfile.setSecret(null);
            session.update(importProfile);
        });
    }
}
