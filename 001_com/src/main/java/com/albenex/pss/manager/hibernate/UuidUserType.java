/*
 * Hibernate user type for java.util.UUID values. Values are bound to JDBC as plain objects and
 * read back either as UUID instances or as strings that are parsed. UUIDs are immutable, so
 * deepCopy, replace, assemble and disassemble pass the same instance through.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

public class UuidUserType implements UserType<UUID> {

  public static final int TYPE_UUID = 84938943;

  @Override
  public int getSqlType() {
    return TYPE_UUID;
  }

  @Override
  public Class<UUID> returnedClass() {
    return UUID.class;
  }

  @Override
  public boolean isMutable() {
    return false;
  }

  @Override
  public boolean equals(UUID d1, UUID d2) throws HibernateException {
    return ObjectUtil.areEqual(d1, d2);
  }

  @Override
  public int hashCode(UUID uuid) throws HibernateException {
    // Expects a non-null uuid; a null value throws NullPointerException here, unlike equals.
    return uuid.hashCode();
  }

  @Override
  public UUID nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session,
                          Object owner) throws SQLException {

    // Any other column value, including SQL NULL, yields null. A string must be in the standard
    // UUID text form, or UUID.fromString throws IllegalArgumentException.
    Object object = rs.getObject(position);

    if (object instanceof UUID uuid) {
      return uuid;
    } else if (object instanceof String) {
      return UUID.fromString((String) rs.getObject(position));
    } else {
      return null;
    }
  }

  @Override
  public UUID deepCopy(UUID uuid) throws HibernateException {
    return uuid;
  }

  @Override
  public UUID replace(UUID original, UUID target, Object owner) throws HibernateException {
    return original;
  }

  @Override
  public UUID assemble(Serializable cached, Object owner) throws HibernateException {
    return (UUID) cached;
  }

  @Override
  public Serializable disassemble(UUID uuid) throws HibernateException {
    return uuid;
  }

  @Override
  public void nullSafeSet(PreparedStatement ps, UUID value, int index, SharedSessionContractImplementor session)
          throws HibernateException, SQLException {

    // The UUID is handed to setObject unchanged, including null, so the JDBC driver decides how it
    // is bound.
    ps.setObject(index, value);
  }

}
