package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.ApiKey_;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;

import java.util.List;
import java.util.function.Consumer;

import org.hibernate.Session;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class ApiKeyDao extends DAO<ApiKey> {

	public ApiKeyDao() {
		super(ApiKey.class);
	}

	public ApiKey findByKey(String apiKey) {
		// The role is fetched with a left join, so keys without a role are still found and their
		// role is loaded in the same query.
		JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			root.fetch(ApiKey_.role, JoinType.LEFT);
			where.add(builder.equal(root.get(ApiKey_.key), apiKey));
		});
		// Expects at most one key with the given value.
		return findUniqueByCriteria(query);
	}

	/**
	 * Find the first ApiKey with the given role, or create and save one if there is none.
	 * 
	 * @param name the name for a newly created key
	 * @param apiKeyRole the role to look up
	 * @return the found or created ApiKey
	 */
	public ApiKey findOrCreateByApiRole(final String name, final ApiKeyRole apiKeyRole) {
		// Returns the first match in query order, which is unspecified since no ordering is
		// applied.
		for (ApiKey k : filterByApiRole(apiKeyRole)) {
			return k;
		}
		// The new key has no value, expiry or other optional fields set, and is saved at once.
		ApiKey apiKey = new ApiKey(name, apiKeyRole, null, null, null, false);
		save(apiKey);
		return apiKey;

	}

	/**
	 * @param text the text to match
	 * @return the ApiKeys whose key or name is a case-insensitive exact match for text
	 */
	public List<ApiKey> findByText(String text) {

		// text must not be null, since toLowerCase is called on it. Unlike filterByTextOrApiRole
		// this matches the whole value, not a substring.
		JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			where.add(builder.or(builder.equal(
				builder.lower(root.get(ApiKey_.key)), text.toLowerCase()),
				builder.equal(
					builder.lower(root.get(ApiKey_.name)), text.toLowerCase())));
		});
		return findByCriteria(query);
	}

	/**
	 * Returns the ApiKeys whose name is a case-insensitive exact match for name
	 * 
	 * @param name the name to match
	 * @return the matching ApiKeys
	 */
	public List<ApiKey> findByName(String name) {
		// name must not be null, since toLowerCase is called on it.
		JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			where.add(builder.equal(builder.lower(root.get(ApiKey_.name)), name.toLowerCase()));
		});
		return findByCriteria(query);
	}

	public List<ApiKey> filterByApiRole(ApiKeyRole role) {
		return filterByTextOrApiRole(null, role);
	}

	/**
	 * @param text to search the key and name for, or null or empty for all api keys.
	 * @param role the role for the api key to be matched, or null if all roles to be
	 *            included.
	 * @return the ApiKeys that have text in their key or name and match the role
	 */
	public List<ApiKey> filterByTextOrApiRole(final String text, final ApiKeyRole role) {
		JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			// The text is wrapped in % wildcards, so "ab" matches any key or name containing "ab"
			// with any case. Any % or _ in the text also act as wildcards.
			if (StringUtil.isNotEmpty(text)) {
				where.add(builder.or(
					builder.ilike(root.get(ApiKey_.key), "%" + text + "%"),
					builder.ilike(root.get(ApiKey_.name), "%" + text + "%")));
			}

			if (role != null) {
				where.add(builder.equal(root.get(ApiKey_.keyRole), role));
			}
		});
		return findByCriteria(query);
	}

	public void delete(List<ApiKey> apiKeys, Consumer<ApiKey> auditor) {

		// Every key is deleted in the one session, and the auditor is called right after each
		// delete, in list order.
		Session manager = getSession(true);
		apiKeys.forEach((apiKey) -> {
			manager.delete(apiKey);
			auditor.accept(apiKey);
		});
	}

	public List<ApiKey> findExpiredApiKeys() {
		// Keys whose expiry equals the current time count as expired. Keys with a null expiry
		// never match.
		JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			where.add(builder.lessThanOrEqualTo(root.get(ApiKey_.expiryTimeStamp), DateUtil.getNow()));

		});
		return findByCriteria(query);
	}

	/**
	 * tests by prefix
	 * 
	 * @param text prefix to test for
	 * @return a list of api keys found by name
	 */
	public List<ApiKey> findByPrefix(final String text) {
		// Only the name is tested, not the key; any % or _ in text act as wildcards.
		JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			where.add(builder.ilike(root.get(ApiKey_.name), text + "%"));

		});
		return findByCriteria(query);

	}

}
