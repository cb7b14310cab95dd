/*
 * Loads grid core records, either one by its id or every record that has a web-service address
 * set.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridCore_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class GridCoreDao extends DAO<GridCore>
{
  public GridCoreDao()
  {
    super(GridCore.class);
  }

  public GridCore find(long id)
  {
    JpaCriteriaQuery<GridCore> query = buildCriteriaQuery((cb, cq, root, predicates) ->
    {
      predicates.add(cb.equal(root.get(GridCore_.id), id));
    });
    return getUniqueByCriteriaQuery(query);
  }

  public List<GridCore> findAllWithWsAddresses()
  {
    JpaCriteriaQuery<GridCore> query = buildCriteriaQuery((cb, cq, root, predicates) ->
    {
      // Rows whose wsAddress is the empty string are excluded; a null address also fails the SQL
      // comparison, so those rows are left out too.
      predicates.add(cb.notEqual(root.get(GridCore_.wsAddress), ""));
    });
    return getList(query);
  }
}
