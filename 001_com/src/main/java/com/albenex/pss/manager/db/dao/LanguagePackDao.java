/*
 * Looks up language packs by locale code, by attached help file, or as the set of packs that have
 * help files. Each lookup builds a criteria query by adding predicates to the list the base class
 * supplies, then runs it for a single row or a list. Null or empty locale input returns null
 * without querying.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.hibernate.LanguagePack_;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.CriteriaQuery;

import java.util.List;
import java.util.Locale;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class LanguagePackDao extends DAO<LanguagePack> {

    public LanguagePackDao() {
        super(LanguagePack.class);
    }

    /**
     * Converts the Locale with toString, so Locale.UK becomes "en_GB", and delegates to the string
     * overload; a null Locale gives null.
     */
    public LanguagePack getForLocale(Locale l) {
        if (l != null) {
            return getForLocale(l.toString());
        } else {
            return null;
        }
    }
    
    /**
     * An empty or null name short-circuits to null rather than running a query, so callers must
     * handle null both for bad input and for no match.
     */
    public LanguagePack getForLocale(String localeName) {
        if (!StringUtil.isEmpty(localeName)) {
            JpaCriteriaQuery<LanguagePack> q = 
            buildCriteriaQuery(
                    (builder, query, root, predList) ->
                    	predList.add(builder.equal(root.get(LanguagePack_.localeCode), localeName))
            );
            return findUniqueByCriteria(q);
        } else {
            return null;
        }
    }

    /**
     * Every result has a non-null help file; with onlyEnabled false, disabled packs are included
     * as well.
     */
    public List<LanguagePack> getAllWithHelp(boolean onlyEnabled) {
        JpaCriteriaQuery<LanguagePack> q = 
                buildCriteriaQuery(
                        (builder, query, root, predList) -> {
                        	// This predicate is always added, so packs without a help file never
                        	// appear whatever the flag.
                        	predList.add(builder.isNotNull(root.get(LanguagePack_.helpFile)));
                    		if (onlyEnabled) {
                    			predList.add(builder.isTrue(root.get(LanguagePack_.enabled)));
                    		}
                        });
        return getList(q);
    }
    
    /**
     * Matches the pack whose help file is exactly this attached file and expects at most one such
     * pack.
     */
    public LanguagePack findByHelpFile(AttachedFile attachedFile) {
    	CriteriaQuery<LanguagePack> q = 
    			buildCriteriaQuery(
					(builder, query, root, predList) ->
						predList.add(builder.equal(root.get(LanguagePack_.helpFile), attachedFile))
    			);
    	return getUniqueByCriteriaQuery(q);
    }

}
