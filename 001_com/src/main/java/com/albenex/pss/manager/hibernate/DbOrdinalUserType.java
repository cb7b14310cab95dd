/*
 * Maps enums that implement DbOrdinalEnum to an INTEGER column through their getDbOrdinal codes
 * rather than their Java ordinals. The subclass passes the enum class, and the constructor builds
 * a code-to-constant map that reads use; writes store the code directly. Values are treated as
 * immutable, so copying, caching and merging pass the same constant through.
 */
package com.albenex.pss.manager.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

public abstract class DbOrdinalUserType<E extends Enum<E> & DbOrdinalEnum> implements UserType<E> {

	private Class<E> type;
	private Map<Integer, E> map;

	@SuppressWarnings("unchecked")
	protected DbOrdinalUserType(Class<E> type) {
		this.type = type;
		// Two constants sharing a code would make reads ambiguous, so construction fails with an
		// Error that names both.
		map = new HashMap<>();
		for (E v : type.getEnumConstants()) {
			int dbOrdinal = v.getDbOrdinal();
			E dup = map.put(dbOrdinal, v);
			if (dup != null) {
				throw new Error("Duplicate db ordinal in "+type.getName()+": "+dbOrdinal+" ("+dup.name()+", "+v.name()+")");
			}
		}
	}

	@Override
	public int getSqlType() {
		return Types.INTEGER;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<E> returnedClass() {
		return type;
	}

	@Override
	public boolean equals(E x, E y) throws HibernateException {
		// Two constants are equal when they share a code; the identity check also covers two
		// nulls.
		return x == y || (x != null && y != null && x.getDbOrdinal() == y.getDbOrdinal());
	}

	@Override
	public int hashCode(E x) throws HibernateException {
		return x.getDbOrdinal();
	}

	@Override
	public E nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner) throws SQLException {
		int dbOrdinal = rs.getInt(position);
		if (rs.wasNull()) {
			return null;
		}
		// A code with no matching constant yields null, the same as SQL NULL.
		return map.get(dbOrdinal);
	}

	@Override
	public void nullSafeSet(PreparedStatement st, E value, int index, SharedSessionContractImplementor session) throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.INTEGER);
		} else {
			st.setInt(index, value.getDbOrdinal());
		}
	}

	@Override
	public E deepCopy(E value) throws HibernateException {
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(E value) throws HibernateException {
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public E assemble(Serializable cached, Object owner) throws HibernateException {
		return (E)cached;
	}

	@Override
	public E replace(E original, E target, Object owner) throws HibernateException {
		return original;
	}

}
