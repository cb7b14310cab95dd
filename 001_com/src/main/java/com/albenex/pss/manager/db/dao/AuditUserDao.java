/*
 * Finds or creates the audit identity rows that record who acted, one row per distinct combination
 * of user type, user name, domain and domain user name. Each public entry point maps its caller
 * (API key, API client, email, RTSP session, PSS user or group, domain user, stored metadata) onto
 * those four columns and funnels into the private findOrCreate, which looks the row up and inserts
 * a FULL_AUDIT row when none exists. Fields outside the lookup key, such as the linked API key,
 * PSS user, audit status and password flag, are overwritten on the returned entity on every call.
 * The built-in SYSTEM and PUBLIC users are set up separately and handed to
 * AuditUser.setupBuiltInUsers.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditStatus;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.AuditUser_;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.rtsp.RtspIdentity;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class AuditUserDao extends DAO<AuditUser> {

    public AuditUserDao() {
        super(AuditUser.class);
    }

    /**
     * Ensures one SYSTEM and one PUBLIC row exist, matched by user type alone, and forces an
     * existing row back to FULL_AUDIT. Both are passed to AuditUser.setupBuiltInUsers whether they
     * were found or just created.
     */
    public void initialiseBuiltInAuditUsers() {
        JpaCriteriaQuery<AuditUser> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) ->
                predicates.add(builder.equal(root.get(AuditUser_.userType), AuditUser.UserType.SYSTEM) )
        );
        AuditUser systemUser = findUniqueByCriteria(criteriaQuery);
        if (systemUser == null) {
            systemUser = new AuditUser(AuditUser.UserType.SYSTEM, null, null, null, AuditStatus.FULL_AUDIT);
            save(systemUser);
        } else {
            systemUser.setAuditStatus(AuditStatus.FULL_AUDIT);
        }

        criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) ->
                        predicates.add(builder.equal(root.get(AuditUser_.userType), AuditUser.UserType.PUBLIC) )
        );
        AuditUser publicUser = findUniqueByCriteria(criteriaQuery);
        if (publicUser == null) {
            publicUser = new AuditUser(AuditUser.UserType.PUBLIC, null, null, null, AuditStatus.FULL_AUDIT);
            save(publicUser);
        } else {
            publicUser.setAuditStatus(AuditStatus.FULL_AUDIT);
        }
        AuditUser.setupBuiltInUsers(systemUser, publicUser);
    }

    public AuditUser findOrCreateForApiKey(ApiKey apiKey) {
        return findOrCreateForApiKey(apiKey, null);
    }

    /**
     * Without impersonation the key name is the user name. With impersonation the impersonated
     * username becomes the user name and the key name moves into the domain column; e.g. key "ops"
     * acting for "alice" gives (IMPERSONATED_USER, "alice", "ops", key). The key string always
     * fills the domain-user-name column, so two keys with the same name get separate rows.
     */
    public AuditUser findOrCreateForApiKey(ApiKey apiKey, PssUserOrGroup impersonatedUser) {
        AuditUser auditUser = findOrCreate(
                impersonatedUser == null ? AuditUser.UserType.API_KEY : AuditUser.UserType.IMPERSONATED_USER,
                impersonatedUser == null ? apiKey.getName(): impersonatedUser.getUsername(),
                impersonatedUser == null ? null: apiKey.getName(),
                apiKey.getKey()
        );
        // The key and impersonated user are not part of the lookup, so they are set on every call,
        // including on a found row; a null impersonatedUser clears the link.
        auditUser.setApiKey(apiKey);
        auditUser.setPssUser(impersonatedUser);
        return auditUser;
    }

    /**
     * Same column layout as the API key case, but the fourth column is null, so a client without a
     * key never matches a row created for an API key of the same name.
     */
    public AuditUser findOrCreateForApiClient(String client, PssUserOrGroup impersonatedUser) {
        AuditUser auditUser = findOrCreate(
                impersonatedUser == null ? AuditUser.UserType.API_KEY : AuditUser.UserType.IMPERSONATED_USER,
                impersonatedUser == null ? client: impersonatedUser.getUsername(),
                impersonatedUser == null ? null: client,
                null
        );
        auditUser.setPssUser(impersonatedUser);
        return auditUser;
    }

    public AuditUser findOrCreateForEmail(String emailAddress) {
        return findOrCreate(
                AuditUser.UserType.EMAIL,
                emailAddress,
                null,
                null
        );
    }

    public AuditUser findOrCreateForRtsp(RtspIdentity rtspUser) {
        // A null identity, an anonymous one or an empty user name all collapse into the single
        // "anonymous" RTSP row.
        String rtspUserName = rtspUser == null || rtspUser.isAnonymous() || StringUtil.isEmpty(rtspUser.getUserName()) ? "anonymous" : rtspUser.getUserName();
        return findOrCreate(
                AuditUser.UserType.RTSP,
                rtspUserName,
                null,
                null
        );
    }

    /**
     * Returns null when both users are null. A PSS user alone becomes PSS_GROUP or PSS_USER
     * depending on isGroup; both users give PSS_USER_WITH_DOMAIN_AUTH; a domain user alone gives
     * DOMAIN_USER with a null user name.
     */
    public AuditUser findOrCreate(PssUserOrGroup pssUser, DomainUser domainUser, AuditStatus auditStatus, boolean loggedInWithPassword) {
        if (pssUser == null && domainUser == null)
            return null;

        String userName = null;
        String domain = null;
        String domainUserName = null;
        AuditUser.UserType userType;
        if (pssUser != null && domainUser == null) {
            userType = pssUser.isGroup() ? AuditUser.UserType.PSS_GROUP : AuditUser.UserType.PSS_USER;
            userName = pssUser.getUsername();
        } else if (pssUser != null && domainUser != null) {
            userType = AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH;
            userName = pssUser.getUsername();
            domainUserName = domainUser.getUsername();
            domain = domainUser.domainname();
        } else if (pssUser == null && domainUser != null) {
            userType = AuditUser.UserType.DOMAIN_USER;
            domainUserName = domainUser.getUsername();
            domain = domainUser.domainname();
        } else {
            return null;
        }
        AuditUser auditUser = findOrCreate(
                userType,
                userName,
                domain,
                domainUserName
        );
        // Status, linked user and password flag are written after lookup, so they replace whatever
        // the stored row held; a newly created row starts as FULL_AUDIT and is then overwritten
        // with the requested status.
        auditUser.setAuditStatus(auditStatus);
        auditUser.setPssUser(pssUser);
        auditUser.setLoggedOnWithPassword(loggedInWithPassword);
        return auditUser;
    }

    public AuditUser findOrCreate(PssUserOrGroup pssUser, DomainUser domainUser, boolean loggedOnWithPassword) {
        return findOrCreate(pssUser, domainUser, AuditStatus.FULL_AUDIT, loggedOnWithPassword);
    }

    public AuditUser findOrCreate(PssUserOrGroup pssUser, DomainUser domainUser) {
        return findOrCreate(pssUser, domainUser, AuditStatus.FULL_AUDIT, false);
    }


    public AuditUser findOrCreate(AuditUserMetadata userMetadata) {
        return findOrCreate(
                userMetadata.getUserType(),
                userMetadata.getUserName(),
                userMetadata.getDomain(),
                userMetadata.getDomainUserName()
        );
    }

    /**
     * Null arguments are matched with IS NULL rather than equality, because SQL equality with NULL
     * never matches; without that, each call with a null column would fail to find the earlier row
     * and insert a duplicate.
     */
    private AuditUser findOrCreate(AuditUser.UserType userType,
                                   String userName,
                                   String domain,
                                   String domainUserName) {
        JpaCriteriaQuery<AuditUser> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) -> {
                    predicates.add(builder.equal(root.get(AuditUser_.userType), userType));
                    if (userName == null) {
                        predicates.add(builder.isNull(root.get(AuditUser_.userName)));
                    } else {
                        predicates.add(builder.equal(root.get(AuditUser_.userName), userName));
                    }
                    if (domain == null) {
                        predicates.add(builder.isNull(root.get(AuditUser_.domain)));
                    } else {
                        predicates.add(builder.equal(root.get(AuditUser_.domain), domain));
                    }
                    if (domainUserName == null) {
                        predicates.add(builder.isNull(root.get(AuditUser_.domainUserName)));
                    } else {
                        predicates.add(builder.equal(root.get(AuditUser_.domainUserName), domainUserName));
                    }

                }
        );
        // A new row is created only when no match is found, always with FULL_AUDIT; callers that
        // need another status set it afterwards.
        AuditUser auditUser = findUniqueByCriteria(criteriaQuery, 1);
        if (auditUser == null) {
            auditUser = new AuditUser(userType, userName, domain, domainUserName, AuditStatus.FULL_AUDIT);
            save(auditUser);
        }
        return auditUser;
    }



    /**
     * Matches the name in either the PSS user name or the domain user name column, so one name can
     * return rows of several user types.
     */
    public List<AuditUser> findByUsername(String username) {
        JpaCriteriaQuery<AuditUser> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) ->
                        predicates.add(
                                builder.or(
                                        builder.equal(root.get(AuditUser_.userName), username),
                                        builder.equal(root.get(AuditUser_.domainUserName), username)
                                )
                        )
        );
        return findByCriteria(criteriaQuery);
    }

    public AuditUser findById(long id) {
        return get(id);
    }

    /**
     * The lambda adds no predicates, so every audit user row is passed to the processor.
     */
    public void processAll(QueryResultProcessor<AuditUser> queryResultProcessor) {
        JpaCriteriaQuery<AuditUser> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) ->{ }
        );
        processResultsWithNoJoinsByCriteria(criteriaQuery, queryResultProcessor);
    }
}
