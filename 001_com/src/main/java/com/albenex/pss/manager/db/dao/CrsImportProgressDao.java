package com.albenex.pss.manager.db.dao;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.logic.crs.model.CrsImportProgress;
import com.albenex.pss.manager.logic.crs.model.CrsImportProgress_;

import java.util.Date;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class CrsImportProgressDao extends DAO<CrsImportProgress> {

    public CrsImportProgressDao() {
        super(CrsImportProgress.class);
    }

    public void delete(final long id) {
        super.delete(super.get(id));
    }

    public CrsImportProgress get(final long id) {
        return super.get(id);
    }

    /**
     * Returns true when at least one progress row exists for the call id and profile, restricted
     * to imported rows when onlyImported is set.
     */
    public boolean find(final String callId, final ImportProfile importProfile, final boolean onlyImported) {
        final JpaCriteriaQuery<CrsImportProgress> query = this.buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(
                    builder.equal(root.get(CrsImportProgress_.callId), callId),
                    builder.equal(root.get(CrsImportProgress_.profile), importProfile));
            if (onlyImported) {
                predicates.add(builder.isTrue(root.get(CrsImportProgress_.imported)));
            }
        });
        return !findByCriteria(query).isEmpty();
    }


    /**
     * Will delete all non-imported CRS import progresses from before the given date.
     *
     * @param date Date before which progresses should be deleted.
     * @return Number of items deleted.
     */
    public int deleteBefore(final Date date) {
        final JpaCriteriaQuery<CrsImportProgress> query = this.buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.lessThan(root.get(CrsImportProgress_.timestamp), date));
            predicates.add(builder.isFalse(root.get(CrsImportProgress_.imported)));
        });
        // Deletes in passes of 10 rows; only non-imported progress older than the date is removed.
        return findAndDeleteByCriteria(10, query);
    }

    /**
     * Will delete all CRS import progresses belonging to the configuration.
     *
     * @param importProfile Import configuration progresses should belong to.
     * @return Number of items deleted.
     */
    public int delete(final ImportProfile importProfile) {
        final JpaCriteriaQuery<CrsImportProgress> query = this.buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(CrsImportProgress_.profile), importProfile));
        });
        // Removes every progress row for the profile, imported or not, in passes of 10.
        return findAndDeleteByCriteria(10, query);
    }
}
