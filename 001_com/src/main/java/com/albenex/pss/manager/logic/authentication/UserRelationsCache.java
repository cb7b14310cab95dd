/*
 * Caches, per user id, the principal id array supplied by the DAO populator and answers membership
 * checks. A user always counts as their own principal, even when uncached.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;

import java.util.concurrent.ConcurrentHashMap;

class UserRelationsCache implements PssUserOrGroupDao.UserPrincipalCachePopulator {

  private ConcurrentHashMap<Long, long[]> principalIds;

  public UserRelationsCache() {
    this.principalIds = new ConcurrentHashMap<Long, long[]>();
  }

  /**
   * Returns null for a user that has never been populated.
   */
  public synchronized long[] getSortedPrincipalIds(long userId) {
    return principalIds.get(userId);
  }

  public synchronized boolean hasPrincipal(long userId, long principal) {
    if (userId==principal) {
      return true;
    }
    // An uncached user has only themself as principal.
    return EntityIdList.arrayContains(principalIds.get(userId), principal);
  }

  @Override
  public void updatePrincipal(long principalId, long[] sortedPrincipals) {
    this.principalIds.put(principalId, sortedPrincipals);
  }

}
