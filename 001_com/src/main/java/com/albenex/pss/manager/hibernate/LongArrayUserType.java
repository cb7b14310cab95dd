package com.albenex.pss.manager.hibernate;

import java.util.Arrays;

/**
 * Maps a Long array through JSON, comparing and copying it element by element.
 */
public class LongArrayUserType extends JsonUserType<Long[]> {

  public LongArrayUserType() {
    super(Long[].class);
  }

  @Override
  protected Long[] cloneObject(Long[] obj) {
    // A shallow copy is enough because Long values are immutable.
    return obj == null ? null : obj.clone();
  }

  @Override
  public boolean equals(Long[] v1, Long[] v2) {
    // Compares contents, not identity, and two nulls are equal, so only a change of elements marks
    // the value dirty.
    return Arrays.equals(v1, v2);
  }

  @Override
  public int hashCode(Long[] v) {
    return Arrays.hashCode(v);
  }

  @Override
  public Long[] deepCopy(Long[] value) {
    return cloneObject(value);
  }
}
