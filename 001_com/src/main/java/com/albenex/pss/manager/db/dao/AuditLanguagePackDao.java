package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.hibernate.LanguagePack_;
import com.albenex.pss.manager.model.AuditLanguagePack;
import com.albenex.pss.manager.model.AuditLanguagePack_;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class AuditLanguagePackDao extends DAO<AuditLanguagePack> {

	public AuditLanguagePackDao() {
		super(AuditLanguagePack.class);
	}

	/**
	 * get all auditing language packs
	 * 
	 * @param onlyEnabled true to return only audit languages that are enabled
	 * @return a list of all audit language packs
	 */
	public List<AuditLanguagePack> getAll(final boolean onlyEnabled) {

		JpaCriteriaQuery<AuditLanguagePack> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			if (onlyEnabled) {
				where.add(builder.isTrue(root.get(AuditLanguagePack_.enabled)));
			}
		});
		return findByCriteria(query);

	}

	/**
	 * A null pack returns null without querying.
	 */
	public AuditLanguagePack getForLanguagePack(final LanguagePack pack) {
		if (pack == null) {
			return null;
		}

		// Expects at most one audit pack per language pack.
		JpaCriteriaQuery<AuditLanguagePack> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			where.add(builder.equal(root.get(AuditLanguagePack_.languagePack), pack));
		});
		return findUniqueByCriteria(query);

	}

	/**
	 * @param localeCode the locale code of the language pack
	 * @return the audit language pack for a locale code (convenience method)
	 */
	public AuditLanguagePack getForLocale(final String localeCode) {
		// Null or empty locale code returns null without querying.
		if (StringUtil.isEmpty(localeCode)) {
			return null;
		}

		JpaCriteriaQuery<AuditLanguagePack> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			where.add(builder.equal(root.get(AuditLanguagePack_.languagePack).get(LanguagePack_.localeCode), localeCode));
		});
		return findUniqueByCriteria(query);
	}

}
