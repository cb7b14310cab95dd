package com.albenex.pss.manager.hibernate;

import com.albenex.pss.util.GsonObjectWithAdvancedSerializationTypeAdapterFactory;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.json.adapters.DateToIsoTimeTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * A basic usertype that persists its values as JSON using GSON.
 *
 * @param <T> the type of the persisted value
 */
public abstract class JsonUserType<T extends Serializable> implements UserType<T> {
	/**
	 * A single shared instance, used by every subclass unless it overrides createGson. Dates use
	 * the ISO time adapter, and HTML characters are written as they are, not escaped.
	 */
	public static final Gson GSON;
	static {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapterFactory(new GsonObjectWithAdvancedSerializationTypeAdapterFactory());
		gsonBuilder.registerTypeAdapter(Date.class, new DateToIsoTimeTypeAdapter());
		gsonBuilder.disableHtmlEscaping();
		GSON = gsonBuilder.create();
	}
	
	private Class<T> type;
	
	protected JsonUserType(Class<T> type) {
		this.type = type;
	}
	
	@Override
	public Class<T> returnedClass() {
		return type;
	}
	
	@Override
	public int getSqlType() {
		return Types.CLOB;
	}
	
	@Override
	public boolean isMutable() {
		return true;
	}
	
	@Override
	public boolean equals(T v1, T v2) {
		return Objects.equals(v1, v2);
	}
	
	@Override
	public int hashCode(T v) {
		return (v == null) ? 0 : v.hashCode();
	}
	
	/**
	 * Values that are not instances of the declared type, including null, are returned unchanged.
	 * Anything else is copied through a JSON round trip, and with assertions enabled the copy must
	 * compare equal to the original.
	 */
	@Override
	public T deepCopy(T value) throws HibernateException {
		// Copying through JSON means a stored value never shares mutable state with the entity
		// that holds it. This is what lets dirty checking compare old and new values for this
		// mutable type.
		if (!type.isInstance(value)) {
			return value;
		}
		
		T clone = cloneObject(value);
		assert ObjectUtil.areEqual(clone, value) : value.getClass().getName() + " must implement value based equals()";
		return clone;
	}
	
	@Override
	public T replace(T original, T target, Object owner) {
		return deepCopy(original);
	}
	
	@Override
	public Serializable disassemble(T v) {
		return deepCopy(v);
	}
	
	@Override
	public T assemble(Serializable cached, Object owner) throws HibernateException {
		// The cached form is itself a JSON-copied instance, so it is copied again before being
		// handed to the entity.
		return deepCopy((T)cached);
	}
	
	@Override
	public T nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner) throws SQLException {
		String s = rs.getString(position);
		if (rs.wasNull()) {
			return null;
		}
		return createGson().fromJson(s, type);
	}
	
	@Override
	public void nullSafeSet(PreparedStatement st, T v, int index, SharedSessionContractImplementor session) throws SQLException {
		if (v == null) {
			st.setNull(index, Types.CLOB);
		} else {
			st.setString(index, createGson().toJson(v));
		}
	}
	
	/**
	 * Creates a deep clone of the given object by serialising/deserialising it.
	 * 
	 * @param obj
	 *            the object to be cloned.
	 * @return a deep clone that contains identical but disconnected data.
	 */
	protected T cloneObject(T obj) {
		if (obj == null) {
			return null;
		}
		Gson gson = createGson();
		return gson.fromJson(gson.toJson(obj), type);
	}
	
	/**
	 * Creates a Gson instance suitable for use with this particular user type.
	 * 
	 * @return a Gson instance.
	 */
	protected Gson createGson() {
		return GSON;
	}
}
