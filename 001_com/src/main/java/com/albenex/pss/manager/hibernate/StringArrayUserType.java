/*
 * Hibernate user type that stores String arrays through the JSON-based JsonUserType, comparing and
 * copying them by value.
 */
package com.albenex.pss.manager.hibernate;

import java.util.Arrays;

import org.hibernate.HibernateException;

public class StringArrayUserType extends JsonUserType<String[]> {

  public StringArrayUserType() {
    super(String[].class);
  }

  @Override
  protected String[] cloneObject(String[] obj) {

    if (obj == null) {
      return null;
    }

    // A shallow copy is enough, since String elements are immutable, and it gives Hibernate a
    // separate array to compare against.
    final String[] result = new String[obj.length];
    System.arraycopy(obj, 0, result, 0, obj.length);
    return result;
  }

  @Override
  public boolean equals(String[] v1, String[] v2) {
    // Two nulls are equal through v1 == v2; one null and one array never are.
    return ((v1 == v2) || ((v1 != null) && (v2 != null) && Arrays.equals(v1, v2)));
  }

  @Override
  public int hashCode(String[] v) {
    return (v == null) ? 0 : Arrays.hashCode(v);
  }

  @Override
  public String[] deepCopy(String[] value) throws HibernateException {
    if (value == null) {
      return null;
    }
    return cloneObject(value);
  }

}
