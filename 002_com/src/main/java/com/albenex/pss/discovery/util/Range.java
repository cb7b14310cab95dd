/*
 * A generic interval between start and stop, compared through doCompare, which subclasses may
 * override. overlapsOrTouches counts shared endpoints while overlaps does not: [1-3] and [3-5]
 * touch, since 1 <= 5 and 3 >= 3, but do not overlap, since 3 > 3 is false. contains is inclusive
 * at both ends.
 */
package com.albenex.pss.discovery.util;

import java.io.Serializable;

public class Range<K extends Comparable<K>> implements Serializable {

  private static final long serialVersionUID = 6207522919468253641L;

  private K start;
  private K stop;

  private Range() {}

  public Range(K start, K stop) {
    this.start = start;
    this.stop = stop;
  }

  public K getStart() {
    return start;
  }

  public void setStart(K start) {
    this.start = start;
  }

  public K getStop() {
    return stop;
  }

  public void setStop(K stop) {
    this.stop = stop;
  }

  public boolean overlapsOrTouches(Range<K> other) {
    return le(start, other.stop) && ge(stop, other.start);
  }

  public boolean overlaps(Range<K> other) {
    return lt(start, other.stop) && gt(stop, other.start);
  }

  public boolean contains(Range<K> other) {
    return ge(other.start, start) && le(other.stop, stop);
  }

  protected int doCompare(K value1, K value2) {
    return value1.compareTo(value2);
  }

  private boolean ge(K value1, K value2) {
    return doCompare(value1, value2) >= 0;
  }

  private boolean le(K value1, K value2) {
    return doCompare(value1, value2) <= 0;
  }

  private boolean gt(K value1, K value2) {
    return doCompare(value1, value2) > 0;
  }

  private boolean lt(K value1, K value2) {
    return doCompare(value1, value2) < 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof Range)) {
      return false;
    }
    Range<?> range = (Range<?>) obj;
    // Equality uses equals on start and stop, not doCompare.
    return start.equals(range.start) && stop.equals(range.stop);
  }

  @Override
  public int hashCode() {
    // The sum of both hashes, which is consistent with equals.
    return start.hashCode() + stop.hashCode();
  }

  @Override
  public String toString() {
    return "[" + start + "-" + stop + "]";
  }
}
