/*
 * Hibernate tuple transformer that builds each result row by calling the given constructor with
 * the tuple values as arguments, in order. Aliases are ignored, so the column order must match the
 * parameter list.
 */
package com.albenex.pss.manager.hibernate;

import java.lang.reflect.Constructor;

import org.hibernate.query.TypedTupleTransformer;

public class TupleConstructorTransformer<T> implements TypedTupleTransformer<T> {

  private final Constructor<T> constructor;

  public TupleConstructorTransformer(final Constructor<T> constructor) {
    this.constructor = constructor;
  }

  @Override
  public Class<T> getTransformedType() {
    return constructor.getDeclaringClass();
  }

  @Override
  public T transformTuple(Object[] tuple, String[] aliases) {
    try {
      return constructor.newInstance(tuple);
    } catch (Exception e) {
      // Any reflection failure, including a wrong argument count or type, becomes a Hibernate
      // InstantiationException that names the class.
      throw new org.hibernate.InstantiationException("Could not instantiate class", constructor.getDeclaringClass(), e);
    }
  }

}
