/*
 * Maps database ids to transient id objects through weak references, so an entry does not keep its
 * transient id alive. All map access is synchronized on the instance.
 */
package com.albenex.pss.manager.hibernate;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransientIdCacheMap {

  private static final int MIN_CLEANUP_FREQUENCY = 100;

  private Map<Long, WeakReference<Object>> transientIdsByDatabaseId = new HashMap<>();

  private int cleanupCounter = MIN_CLEANUP_FREQUENCY;

  public TransientIdCacheMap() {
  }

  public void setTransientId(final Long id, final Object transientId) {

    final WeakReference<Object> ref = new WeakReference<>(transientId);

    synchronized (this) {

      // The counter starts at 100, and after each cleanUp it is reset to the map size, with a
      // minimum of 100. With 500 live entries, for example, the next sweep comes after 500 more
      // puts.
      if (--cleanupCounter == 0) cleanUp();

      transientIdsByDatabaseId.put(id, ref);
    }
  }

  public void clearTransientId(final Long id) {
    synchronized (this) {
      transientIdsByDatabaseId.remove(id);
    }
  }

  public Object getTransientId(final Long id) {

    assert (id != null);

    WeakReference<Object> ref;
    synchronized (this) {
      ref = transientIdsByDatabaseId.get(id);
    }
    if (ref == null) {
      return null;
    }
    // Can still return null when the referent has been collected but cleanUp has not yet removed
    // its entry.
    return ref.get();
  }

  private void cleanUp() {
    final Iterator<WeakReference<Object>> it = transientIdsByDatabaseId.values().iterator();

    while (it.hasNext()) {

      final WeakReference<?> ref = it.next();

      if (ref.get() == null) it.remove();
    }

    cleanupCounter = transientIdsByDatabaseId.size();
    if (cleanupCounter < MIN_CLEANUP_FREQUENCY) cleanupCounter = MIN_CLEANUP_FREQUENCY;

  }

}
