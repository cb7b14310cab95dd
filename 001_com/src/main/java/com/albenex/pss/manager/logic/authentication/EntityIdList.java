/*
 * Holds a set of entity ids as an ascending long array, where null means empty. Static helpers
 * build such arrays, test membership and overlap, and return copies with an id added or removed.
 * The binary searches in arrayAdd and arrayRemove and the merge walk in arraysIntersect all
 * require ascending order, which longsToArray and entitiesToArray produce by sorting.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class EntityIdList {
  
  private long[] ids;
  
  EntityIdList(Collection<Long> ids) {
    this.ids = longsToArray(ids);
  }
  
  @Override
  public String toString() {
    return StringUtil.cList(arrayToList(ids));
  }
  
  public long[] getIds() {
    return ids;
  }
  
  public boolean intersects(long[] list) {
    return arraysIntersect(ids, list);
  }
  
  public boolean contains(long id) {
    return arrayContains(ids, id);
  }
  
  public boolean isEmpty() {
    // Emptiness is signalled only by null, which longsToArray returns for a null or empty
    // collection; it never builds a zero-length array.
    return ids == null;
  }
  
  
  /**
   * This is a linear scan, so it works on unsorted arrays too; a null list contains nothing.
   */
  public static boolean arrayContains(long[] list, long member) {
    if (list != null)
      for (int i = 0; i < list.length; i++)
        if (list[i] == member) return true;
    return false;
  }
  
  /**
   * Both arrays must be sorted ascending; the smaller current value is advanced until the two meet
   * or one array ends. Example: a1 = {1,4,7} and a2 = {3,4}. Since 1 < 3, a1 moves to 4. Since 4 >
   * 3, a2 moves to 4. The values are equal, so the result is true.
   */
  public static boolean arraysIntersect(long[] a1, long[] a2) {
    if (a1 == null || a2 == null || a1.length == 0 || a2.length == 0) return false;    
    int i1 = 0, i2 = 0;
    long n1 = a1[0], n2 = a2[0];
    for (;;) {
      if (n1 < n2) {
        i1++;
        if (i1 == a1.length) return false;
        n1 = a1[i1];
      } else if (n1 > n2) {
        i2++;
        if (i2 == a2.length) return false;
        n2 = a2[i2];
      } else return true;
    }
  }
  
  public static long[] longsToArray(Collection<Long> ids) {
    if (ids == null || ids.isEmpty()) return null;
    long[] result = new long[ids.size()];
    int i = 0;
    for (long l : ids) result[i++] = l;
    if (result.length > 1) Arrays.sort(result);
    return result;
  }
  
  public static List<Long> arrayToList(long[] ids) {
    List<Long> result = new ArrayList<>();
    if (ids != null)
      for (long l : ids) result.add(l);
    return result;
  }
  
  public static long[] entitiesToArray(List<? extends PssUserOrGroup> entities) {
    if (entities == null || entities.isEmpty()) return null;
    long[] result = new long[entities.size()];
    int i = 0;
    for (PssUserOrGroup e : entities) result[i++] = e.getId();
    if (result.length > 1) Arrays.sort(result);
    return result;
  }
  
  /**
   * Example: adding 3 to {2,5}. binarySearch returns -2, so the insertion point is 1 and the
   * result is {2,3,5}. An id already present returns the same array, and a null list gives a
   * one-element array.
   */
  static long[] arrayAdd(long[] list, long newMember) {
    if (list == null) return new long[] { newMember };
    int i = Arrays.binarySearch(list, newMember);
    if (i >= 0) return list;
    
    long[] result = new long[list.length+1];
    i = -(i+1);
    int j;
    for (j = 0; j < i; j++) result[j] = list[j];
    result[j++] = newMember;
    for (; j < result.length; j++) result[j] = list[j-1];
    
    return result;
  }
  
  /**
   * A missing id returns the same array. Removing the only element returns null rather than an
   * empty array, keeping the null-means-empty rule.
   */
  static long[] arrayRemove(long[] list, long newMember) {
    if (list == null) return null;
    int i = Arrays.binarySearch(list, newMember);
    if (i < 0) return list;
    if (list.length == 1) return null;
    
    long[] result = new long[list.length-1];
    int j;
    for (j = 0; j < i; j++) result[j] = list[j];
    for (; j < result.length; j++) result[j] = list[j+1];    
    
    return result;
  }
  
  
  
}
