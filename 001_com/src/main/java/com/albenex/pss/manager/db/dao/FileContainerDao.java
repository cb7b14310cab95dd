/*
 * Loads FileContainer entities: by id through the inherited get, all containers without a deletion
 * timestamp through the overridden findAll, and the standard file-system container as the default.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileContainer_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class FileContainerDao extends DAO<FileContainer> {
	public FileContainerDao() {
		super(FileContainer.class);
	}

	public FileContainer get(long id) {
		return super.get(id);
	}

	// Find all active file containers
	@Override
	public List<FileContainer> findAll() {
		// Rows with a deletionTimeStamp set are excluded, so findAll here does not return every
		// row.
		JpaCriteriaQuery<FileContainer> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(builder.isNull(root.get(FileContainer_.deletionTimeStamp)))
		);
		return findByCriteria(query);
	}

	/**
	 * The default container is the one whose type is STANDARD_FILE_SYSTEM, fetched with 1 passed
	 * as the second argument to findUniqueByCriteria.
	 */
	public FileContainer getDefaultFileContainer() {
		JpaCriteriaQuery<FileContainer> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(builder.equal(root.get(FileContainer_.type), FileContainer.FileContainerType.STANDARD_FILE_SYSTEM))
		);
		return findUniqueByCriteria(query, 1);
	}
}
