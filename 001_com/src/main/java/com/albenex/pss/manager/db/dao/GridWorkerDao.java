/*
 * Looks up a single grid worker record by id through a criteria query with one equality predicate.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.GridWorker_;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class GridWorkerDao extends DAO<GridWorker>
{
  public GridWorkerDao()
  {
    super(GridWorker.class);
  }

  /**
   * The id is a primitive long, so callers cannot pass null.
   */
  public GridWorker find(long id)
  {
    JpaCriteriaQuery<GridWorker> query = buildCriteriaQuery((cb, cq, root, predicates) ->
    {
      predicates.add(cb.equal(root.get(GridWorker_.id), id));
    });
    return getUniqueByCriteriaQuery(query);
  }
}
