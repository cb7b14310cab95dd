/*
 * Maps VideoDar to a single INTEGER column for Hibernate. Reads go through VideoDar.fromPacked and
 * writes through toPacked. Because VideoDar is immutable, copying, caching and merging just pass
 * the same instance along.
 */
package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

public class VideoDarUserType implements UserType<VideoDar> {

    public int getSqlType() {
        return Types.INTEGER;
    }

    public int[] sqlTypes() {
        return new int[]{getSqlType()};
    }

    @Override
    public Class<VideoDar> returnedClass() {
        return VideoDar.class;
    }

    @Override
    public boolean equals(VideoDar x, VideoDar y) {
        // The identity test covers the case where both are null. Otherwise the values are compared
        // on width and height through VideoDar.equals.
        return x == y || (x != null && y != null && x.equals(y));
    }

    @Override
    public int hashCode(VideoDar v) {
        return (v == null) ? 0 : v.hashCode();
    }

    @Override
    public VideoDar nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        // JDBC getInt returns 0 for SQL NULL, and fromPacked maps 0 to SQUARE_PIXELS, so a null
        // column still reads back as a non-null VideoDar.
        return VideoDar.fromPacked(rs.getInt(position));
    }

    @Override
    public void nullSafeSet(PreparedStatement st, VideoDar value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        // SQUARE_PIXELS packs to 0 (0 << 16 | 0), so a null value is stored the same way as square
        // pixels. It reads back as SQUARE_PIXELS, not null.
        if (value == null) {
            st.setInt(index, 0);
        }
        else {
            st.setInt(index, value.toPacked());
        }
    }

    @Override
    public VideoDar deepCopy(VideoDar value) {
        // VideoDar is immutable
        return value;
    }

    @Override
    public boolean isMutable() {
        // VideoDar is immutable
        return false;
    }

    @Override
    public Serializable disassemble(VideoDar value) {
        // VideoDar is Serializable
        return value;
    }

    @Override
    public VideoDar assemble(Serializable cached, Object owner) {
        // Just cast back
        return (VideoDar) cached;
    }


    @Override
    public VideoDar replace(VideoDar original, VideoDar target, Object owner) {
        // Just return original
        return original;
    }
}
