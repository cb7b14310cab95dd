/*
 * Lists every moving file space object together with its file space, loaded in the same query.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.MovingFileSpaceObject;
import com.albenex.pss.manager.model.MovingFileSpaceObject_;

import jakarta.persistence.criteria.JoinType;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class MovingFileSpaceObjectDao extends DAO<MovingFileSpaceObject> {
	
	public MovingFileSpaceObjectDao() {
		super(MovingFileSpaceObject.class);
	}

	/**
	 * No predicates are added, so all rows come back; the LEFT fetch join keeps objects whose file
	 * space is null and avoids a separate load of each file space.
	 */
	public List<MovingFileSpaceObject> getAll() {
    	JpaCriteriaQuery<MovingFileSpaceObject> q =
        	buildCriteriaQuery(
        	      (builder, query, root, predList) -> root.fetch(MovingFileSpaceObject_.fileSpace, JoinType.LEFT)
            );
        return findByCriteria(q);
	}
}
