/*
 * Queries stored backup file records by completion flag, type, creation time and file space. Each
 * method builds a criteria query through the inherited builder and returns either a list or one
 * row.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.BackupFile;
import com.albenex.pss.manager.model.BackupFile_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class BackupFileDao extends DAO<BackupFile> {

    public BackupFileDao() {
        super(BackupFile.class);
    }

    /**
     * Restricts to complete backups of the given type, sorts newest first by creation timestamp
     * and takes the first result; returns null when none is complete.
     */
    public BackupFile getMostRecentBackup(BackupFile.BackupFileType backupFileType) {
        JpaCriteriaQuery<BackupFile> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) -> {
                    predicates.add(builder.equal(root.get(BackupFile_.backupFileType), backupFileType));
                    predicates.add(builder.isTrue(root.get(BackupFile_.complete)));
                    criteriaQuery1.orderBy(builder.desc(root.get(BackupFile_.creationTimeStamp)));
                }
        );
        return findUniqueByCriteria(criteriaQuery, 1);
    }

    /**
     * Returns the incomplete backups of all types in no particular order.
     */
    public List<BackupFile> getIncompleteBackups() {
        JpaCriteriaQuery<BackupFile> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) ->
                        predicates.add(builder.isFalse(root.get(BackupFile_.complete)))
        );
        return findByCriteria(criteriaQuery);
    }

    /**
     * Returns the complete backups of every type, newest first.
     */
    public List<BackupFile> getCompletedBackups() {
        JpaCriteriaQuery<BackupFile> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) -> {
                    predicates.add(builder.isTrue(root.get(BackupFile_.complete)));
                    criteriaQuery1.orderBy(builder.desc(root.get(BackupFile_.creationTimeStamp)));
                }
        );
        return findByCriteria(criteriaQuery);
    }

    /**
     * The file space always filters; idCriteria is optional and, when given, adds its own
     * predicate on the id column. The result is capped at limit rows.
     */
    public List<BackupFile> find(FileSpace fileSpace, int limit, ObjectIdCriteria idCriteria) {
        JpaCriteriaQuery<BackupFile> criteriaQuery = buildCriteriaQuery((builder, criteriaQuery1, root, predicates) -> {
            predicates.add(builder.equal(root.get(BackupFile_.fileSpace), fileSpace));
            if (idCriteria != null) {
                predicates.add(idCriteria.getPredicate(builder, criteriaQuery1, root.get(BackupFile_.id)));
            }
        });
        return findByCriteria(criteriaQuery, limit);
    }
}
