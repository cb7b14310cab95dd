/*
 * Queries and deletes stored certificates and their private keys. Criteria queries filter
 * certificates by type through an inner join to their type mappings, and also by owner,
 * withdrawal, expiry and issuer; a certificate with no issuer is treated as a root. The bulk
 * deletions use native SQL in a fixed order: type mapping rows before certificates, and
 * certificate references before the private keys they point to. Each step is keyed by ids or types
 * gathered first.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredCertificateTypeMapping;
import com.albenex.pss.manager.model.security.StoredCertificateTypeMapping_;
import com.albenex.pss.manager.model.security.StoredCertificate_;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSetJoin;
import org.hibernate.type.StandardBasicTypes;

public class StoredCertificateDao extends DAO<StoredCertificate> {
    public StoredCertificateDao() {
        super(StoredCertificate.class);
    }

    public StoredCertificate getById(long certId) {
        return get(certId);
    }

    /**
     * Matches certificates of certType that are not withdrawn and expire strictly after
     * expiresAfter. When createdBefore is given, they must also be created strictly before it, and
     * when requirePrivateKey is set they must hold a private key. A null operator matches only
     * certificates with no user, not any user. Sorting by expiry descending puts the longest-lived
     * match first for findUniqueByCriteria, which is passed 1.
     */
    public StoredCertificate findLive(StoredCertificateType certType, PssUserOrGroup operator, Instant expiresAfter, Instant createdBefore, boolean requirePrivateKey) {
        JpaCriteriaQuery<StoredCertificate> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            predicates.add(getTypePredicate(root, certType));
            if (operator != null) {
                predicates.add(builder.equal(root.get(StoredCertificate_.user), operator));
            }
            else {
                predicates.add(builder.isNull(root.get(StoredCertificate_.user)));
            }
            predicates.add(builder.isNull(root.get(StoredCertificate_.withdrawnDate)));
            if (requirePrivateKey) {
                predicates.add(builder.isNotNull(root.get(StoredCertificate_.privateKey)));
            }
            predicates.add(builder.greaterThan(root.get(StoredCertificate_.expiryDate), expiresAfter));
            if (createdBefore != null) {
                predicates.add(builder.lessThan(root.get(StoredCertificate_.createdDate), createdBefore));
            }
            query.orderBy(builder.desc(root.get(StoredCertificate_.expiryDate)));
        });
        return findUniqueByCriteria(criteria, 1);
    }

    /**
     * Lists the other live certificates of a type: no user, not withdrawn, holding a private key,
     * and any id except current's. current must be non-null because its id is read while the query
     * is built, and expiry is not checked.
     */
    public List<StoredCertificate> findOldLiveTrustRoot(StoredCertificate current, StoredCertificateType type) {
        JpaCriteriaQuery<StoredCertificate> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            predicates.add(getTypePredicate(root, type));
            predicates.add(builder.isNull(root.get(StoredCertificate_.user)));
            predicates.add(builder.isNull(root.get(StoredCertificate_.withdrawnDate)));
            predicates.add(builder.isNotNull(root.get(StoredCertificate_.privateKey)));
            predicates.add(builder.notEqual(root.get(StoredCertificate_.id), current.getId()));
        });
        return findByCriteria(criteria);
    }


    /**
     * Certificates with no issuer count as roots; withdrawn ones are kept only when
     * includeWithdrawn is true.
     */
    public List<StoredCertificate> findAllRoot(StoredCertificateType certType, boolean includeWithdrawn) {
        JpaCriteriaQuery<StoredCertificate> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            predicates.add(getTypePredicate(root, certType));
            if (!includeWithdrawn) {
                predicates.add(builder.isNull(root.get(StoredCertificate_.withdrawnDate)));
            }
            predicates.add(builder.isNull(root.get(StoredCertificate_.issuer)));
        });
        return findByCriteria(criteria);
    }

    /**
     * Valid means not withdrawn and expiring after the instant DateUtil returns when the query is
     * built.
     */
    public List<StoredCertificate> findAllValid(StoredCertificateType type) {
        JpaCriteriaQuery<StoredCertificate> criteria = buildCriteriaQuery((builder, query, root, predicates) -> predicates.add(
                getTypePredicate(root, type),
                builder.greaterThan(root.get(StoredCertificate_.expiryDate), DateUtil.getInstant()),
                builder.isNull(root.get(StoredCertificate_.withdrawnDate))
        ));
        return findByCriteria(criteria);
    }

    /**
     * Unlike findAllValid, this keeps expired certificates and drops only withdrawn ones.
     */
    public List<StoredCertificate> findAll(StoredCertificateType certType) {
        JpaCriteriaQuery<StoredCertificate> criteria = buildCriteriaQuery((builder, query, root, predicates) -> predicates.add(
                getTypePredicate(root, certType),
                builder.isNull(root.get(StoredCertificate_.withdrawnDate))
        ));
        return findByCriteria(criteria);
    }

    /**
     * Removes each certificate carrying any of the given types, together with all its type
     * mappings. The set must be non-empty, and the assert checks this only when assertions are
     * enabled. Ids are collected first, so the later statements work on a fixed set even after the
     * mapping rows used to find them are gone.
     */
    @SuppressWarnings("unchecked")
    public void deleteAllOfType(Set<StoredCertificateType> types) {
        assert !types.isEmpty();

        SQLQuery<?> getIdsOfCertificatesInTypeQuery = createSQLQuery(
                "select c.id from certificate c "
                        + "join certificate_type_mapping m on c.id = m.certificate_id "
                        + "where m.certificate_type in (:types)"
        );
        // The certificate_type column is compared with integers, so the set is bound as the
        // INTEGER list from getOrdinals.
        getIdsOfCertificatesInTypeQuery.setParameterList("types", getOrdinals(types), StandardBasicTypes.INTEGER);
        List<Long> certificateIds = (List<Long>) getIdsOfCertificatesInTypeQuery.list();
        // Nothing matched, so the deletes are skipped.
        if (certificateIds.isEmpty()) {
            return;
        }

        SQLQuery<?> deleteTypeMappingsQuery = createSQLQuery("delete from certificate_type_mapping where certificate_id in (:certificateIds)");
        deleteTypeMappingsQuery.setParameterList("certificateIds", certificateIds, StandardBasicTypes.LONG);
        // Mapping rows point at certificates by certificate_id, so they go before the certificate
        // rows. Because this deletes by certificate_id, a certificate's mappings to types outside
        // the set are removed too.
        deleteTypeMappingsQuery.executeUpdate();

        // Delete certificates of these types that were issued by these certs
        SQLQuery<?> deleteIssuersQuery = createSQLQuery("delete from certificate where issuer_id in (:certificateIds) and " +
                "id in (:certificateIds)");
        deleteIssuersQuery.setParameterList("certificateIds", certificateIds, StandardBasicTypes.LONG);
        // Only rows in the set whose issuer is also in the set match here. For example, with a CA
        // and a certificate it issued both carrying the given types, the issued one is removed
        // here, before the CA is removed by the final statement.
        deleteIssuersQuery.executeUpdate();

        // Finally delete the certificates
        SQLQuery<?> deleteQuery = createSQLQuery("delete from certificate where id in (:certificateIds)");
        deleteQuery.setParameterList("certificateIds", certificateIds, StandardBasicTypes.LONG);
        deleteQuery.executeUpdate();
    }

    /**
     * Strips private key references from each certificate carrying any of the given types, then
     * deletes certificate-type private keys that no certificate references any more.
     */
    @SuppressWarnings("SqlDialectInspection")
    public void deletePrivateKeysForTypes(Set<StoredCertificateType> allCertificateTypes) {
        // clear private keys first
        SQLQuery<?> clearPrivateKeysQuery = createSQLQuery(
                "UPDATE certificate SET private_key_id = NULL WHERE id IN (    SELECT c.id FROM certificate c     JOIN certificate_type_mapping m ON c.id = m.certificate_id     WHERE m.certificate_type IN (:types))"
        );
        clearPrivateKeysQuery.setParameterList("types", getOrdinals(allCertificateTypes), StandardBasicTypes.INTEGER);
        // Clearing the references first is what leaves those keys unreferenced for the second
        // statement to find.
        clearPrivateKeysQuery.executeUpdate();

        // then delete certificate private keys no longer referenced by any certificate
        SQLQuery<?> deleteParentPrivateKeysQuery = createSQLQuery(
                "DELETE FROM private_key WHERE type = :pktype AND id NOT IN (    SELECT DISTINCT private_key_id FROM certificate WHERE private_key_id IS NOT NULL)"
        );
        // The subquery skips null private_key_id values because in SQL a NOT IN list containing
        // NULL matches no rows, which would make the delete remove nothing. Only keys of type
        // CERTIFICATE are considered, so unreferenced keys of other types stay.
        deleteParentPrivateKeysQuery.setParameter("pktype", StoredPrivateKeyType.CERTIFICATE.ordinal(), StandardBasicTypes.INTEGER);
        deleteParentPrivateKeysQuery.executeUpdate();
    }

    @SuppressWarnings("unchecked")
    public void cleanupExpiredCompAppCertificates(Instant expiryDateThreshold) {
        // Delete all certs where expiryDate < expiryDateThreshold, but do not delete any certs that are parents of other certs

        SQLQuery<?> getIdsOfExpirecCertsQuery = createSQLQuery(
                "SELECT c.id "
                        + "FROM certificate c "
                        + "JOIN certificate_type_mapping m ON c.id = m.certificate_id "
                        + "WHERE c.expiry_date < :expiryDate AND c.id NOT IN (SELECT DISTINCT issuer_id FROM certificate WHERE issuer_id IS NOT NULL) "
                        + "AND m.certificate_type IN :types"
        );
        // The threshold is bound as a timestamp through java.util.Date; the comparison is strict,
        // so a certificate expiring exactly at the threshold is kept.
        getIdsOfExpirecCertsQuery.setParameter("expiryDate", Date.from(expiryDateThreshold), StandardBasicTypes.TIMESTAMP);
        getIdsOfExpirecCertsQuery.setParameterList("types", getOrdinals(StoredCertificateType.COMP_APP_CERT_TYPES), StandardBasicTypes.INTEGER);

        // A certificate with several matching type mappings appears once per mapping; repeated ids
        // in the IN lists below delete nothing extra.
        List<Long> certificateIds = (List<Long>) getIdsOfExpirecCertsQuery.list();
        if (certificateIds.isEmpty()) {
            return;
        }

        SQLQuery<?> deleteTypeMappingsQuery = createSQLQuery("DELETE FROM certificate_type_mapping WHERE certificate_id IN (:certificateIds)");
        deleteTypeMappingsQuery.setParameterList("certificateIds", certificateIds, StandardBasicTypes.LONG);
        deleteTypeMappingsQuery.executeUpdate();

        // An issuer is never selected, even when expired, so it survives this run; once its issued
        // certificates are gone, a later call can pick it up.
        SQLQuery<?> deleteCertificatesQuery = createSQLQuery("DELETE FROM certificate WHERE id IN (:certificateIds)");
        deleteCertificatesQuery.setParameterList("certificateIds", certificateIds, StandardBasicTypes.LONG);
        deleteCertificatesQuery.executeUpdate();
    }

    /**
     * @return the unexpired root certificates of the CA and trust-root types that can be replicated.
     */
    public List<StoredCertificate> getReplicatableRootCertificates() {
        JpaCriteriaQuery<StoredCertificate> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            // A certificate qualifies if any one of its type mappings is one of these five types.
            predicates.add(
                    getTypePredicate(
                            root,
                            StoredCertificateType.COMPAPP_AUTH_CA,
                            StoredCertificateType.ANDROID_SSL_CA,
                            StoredCertificateType.FOOTAGE_SIGNING_CA,
                            StoredCertificateType.SERVER_TRUST_ROOT,
                            StoredCertificateType.CLIENT_TRUST_ROOT
                    ));
            predicates.add(builder.greaterThan(root.get(StoredCertificate_.expiryDate), DateUtil.getInstant()));
            predicates.add(builder.isNull(root.get(StoredCertificate_.issuer)));
        });
        return findByCriteria(criteria);
    }

    /**
     * Matches on the thumbprint attribute by name. When several rows share a thumbprint the first
     * in the returned list is used, and null is returned when none match.
     */
    public StoredCertificate findByThumbprint(String thumbprint) {
        JpaCriteriaQuery<StoredCertificate> criteria = buildCriteriaQuery(
                (builder, query, root, predicates) -> predicates.add(builder.equal(root.get("thumbprint"), thumbprint))
        );
        List<StoredCertificate> dups = getList(criteria);

        return dups.isEmpty() ? null : dups.get(0);
    }

    /**
     * Lists the certificates issued by sc that are not withdrawn; expired ones are included.
     */
    public List<StoredCertificate> getIssuedBy(StoredCertificate sc) {
        JpaCriteriaQuery<StoredCertificate> criteria = buildCriteriaQuery((builder, query, root, predicates) -> predicates.add(
                builder.equal(root.get("issuer"), sc),
                builder.isNull(root.get("withdrawnDate"))
        ));
        return getList(criteria);
    }

    /**
     * Set.of rejects duplicates and nulls, so passing the same type twice or a null type throws
     * while the query is being built.
     */
    private static Predicate getTypePredicate(JpaRoot<StoredCertificate> root, StoredCertificateType... types) {
        return getTypePredicate(root, Set.of(types));
    }

    /**
     * Adds an inner join from the certificate to its type mappings and returns an IN test on the
     * mapped type, so a certificate with no mapping never matches; each call adds its own join to
     * root.
     */
    private static Predicate getTypePredicate(JpaRoot<StoredCertificate> root, Collection<StoredCertificateType> types) {
        JpaSetJoin<StoredCertificate, StoredCertificateTypeMapping> typeMappings = root.join(StoredCertificate_.types, JoinType.INNER);
        return typeMappings.get(StoredCertificateTypeMapping_.certificateType).in(types);
    }
}
