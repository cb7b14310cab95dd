/*
 * Holds one address and the inclusive range of output numbers it serves, filled in by JPA through
 * the getters and setters. The setters are protected, so outside code gets a new value through the
 * public constructor or clone instead of changing an existing one. Equality and hashing cover all
 * five fields, so two entries match only when the address, both MACs and the whole range agree.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * One address that the RTSP outputs are published under (table rtsp_output_ips), with the range
 * of output numbers it serves, from assignedStart to assignedEnd inclusive. The MAC addresses name
 * the network interface (and its parent interface) that carries the address, or are empty.
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class RtspOutputIp implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String address;
	private String mac;
	private int assignedStart;
	private int assignedEnd;
	private String parentMac;

	/**
	 * For JPA.
	 */
	protected RtspOutputIp() {
	}

	public RtspOutputIp(String address, String mac, int assignedStart, int assignedEnd, String parentMac) {
		this.address = address;
		this.mac = mac;
		this.assignedStart = assignedStart;
		this.assignedEnd = assignedEnd;
		this.parentMac = parentMac;
	}

	/**
	 * The CLOB type code puts no length limit on the stored text; both MAC getters use the same
	 * code.
	 */
	@JdbcTypeCode(Types.CLOB)
	public String getAddress() {
		return address;
	}

	protected void setAddress(String address) {
		this.address = address;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getMac() {
		return mac;
	}

	protected void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * The bounds are inclusive, so a start of 10 and an end of 12 cover outputs 10, 11 and 12.
	 */
	public int getAssignedStart() {
		return assignedStart;
	}

	protected void setAssignedStart(int assignedStart) {
		this.assignedStart = assignedStart;
	}

	public int getAssignedEnd() {
		return assignedEnd;
	}

	protected void setAssignedEnd(int assignedEnd) {
		this.assignedEnd = assignedEnd;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getParentMac() {
		return parentMac;
	}

	protected void setParentMac(String parentMac) {
		this.parentMac = parentMac;
	}

	/**
	 * Copies through the public constructor instead of super.clone, so no
	 * CloneNotSupportedException can arise; the String fields are immutable, so sharing them is
	 * enough.
	 */
	@Override
	public RtspOutputIp clone() {
		return new RtspOutputIp(address, mac, assignedStart, assignedEnd, parentMac);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		RtspOutputIp that = (RtspOutputIp) o;
		// The strings go through Objects.equals, so two null MACs count as equal.
		return assignedStart == that.assignedStart && assignedEnd == that.assignedEnd && Objects.equals(address, that.address)
				&& Objects.equals(mac, that.mac) && Objects.equals(parentMac, that.parentMac);
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, mac, assignedStart, assignedEnd, parentMac);
	}

	@Override
	public String toString() {
		return address + " [" + assignedStart + "-" + assignedEnd + "]";
	}
}
