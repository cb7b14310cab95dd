/*
 * Maps an Inet4Address to a single SQL INTEGER column by packing its four bytes big-endian, with
 * the first octet in the top byte, and unpacking them again on read. Addresses are treated as
 * immutable, so copy, cache and merge operations pass the same instance through.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Stores an IPv4 address in a single int.
 */
public class Inet4AddressUserType implements UserType<java.net.Inet4Address> {
	@Override
	public int getSqlType() {
		return Types.INTEGER;
	}

	@Override
	public Class<java.net.Inet4Address> returnedClass() {
		return Inet4Address.class;
	}

	@Override
	public boolean isMutable() {
		return false;
	}
	
	@Override
	public boolean equals(java.net.Inet4Address x, java.net.Inet4Address y)
			throws HibernateException {
		return ObjectUtil.areEqual(x, y);
	}

	@Override
	public int hashCode(java.net.Inet4Address x) throws HibernateException {
		return x.hashCode();
	}

	@Override
	public java.net.Inet4Address deepCopy(java.net.Inet4Address value)
			throws HibernateException {
		// Returning the same instance matches isMutable() returning false.
		return value;
	}

	@Override
	public java.net.Inet4Address replace(java.net.Inet4Address original,
			java.net.Inet4Address target, Object owner) throws HibernateException {
		return original;
	}

	@Override
	public java.net.Inet4Address assemble(Serializable cached, Object owner)
			throws HibernateException {
		return (java.net.Inet4Address)cached;
	}

	@Override
	public Serializable disassemble(java.net.Inet4Address value)
			throws HibernateException {
		return value;
	}

	@Override
	public java.net.Inet4Address nullSafeGet(ResultSet rs, int position,
			SharedSessionContractImplementor session, Object owner) throws SQLException {
		// getInt returns 0 for SQL NULL, so wasNull is needed to tell NULL apart from the address
		// 0.0.0.0.
		int address = rs.getInt(position);
		if (rs.wasNull()) {
			return null;
		}
		
		byte[] addr = new byte[4];
		addr[0] = (byte) ((address >>> 24) & 0xFF);
		addr[1] = (byte) ((address >>> 16) & 0xFF);
		addr[2] = (byte) ((address >>> 8) & 0xFF);
		addr[3] = (byte) (address & 0xFF);

		try {
			// A four-byte array always yields an Inet4Address, which makes the cast valid;
			// getByAddress throws UnknownHostException only for an illegal array length.
			return (java.net.Inet4Address)java.net.InetAddress.getByAddress(addr);
		} catch (UnknownHostException e) {
			throw new Error("Failed to create IP address", e);
		}

	}

	@Override
	public void nullSafeSet(PreparedStatement ps, java.net.Inet4Address value, int argIdx,
			SharedSessionContractImplementor session) throws HibernateException,
			SQLException {
		if (value != null) {
			int address = addressToInt(value);
			ps.setInt(argIdx, address);
		} else {
			ps.setObject(argIdx, null);
		}		
	}
	
	public static int addressToInt(Inet4Address value) {
		byte[] addr = value.getAddress();
		// Each byte is masked after shifting because Java bytes are signed, and sign extension
		// would otherwise set the higher bits; for example 0xC0 would spread 1s into the upper 24
		// bits.
		int address = addr[3] & 0xFF;
		address |= ((addr[2] << 8) & 0xFF00);
		address |= ((addr[1] << 16) & 0xFF0000);
		address |= ((addr[0] << 24) & 0xFF000000);
		return address;
	}
}
