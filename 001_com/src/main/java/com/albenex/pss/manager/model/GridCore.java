/*
 * Persists one core node of a grid in the GridMaster table: its name, whether it is the primary
 * node, its ws and web addresses, and when it first and last connected. The full constructor
 * stamps both connection times at creation. getSanitisedWsAddress gives callers a normalised ws
 * address without altering the stored value.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.Instant;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "GridMaster")
public class GridCore extends SerializableHibernateEntity {

	private static final long serialVersionUID = -6210449966120418013L;

	@AuditIdentifier
	private String name;
	private boolean primaryNode;
	private String wsAddress;
	private String webAddress;
	private Instant firstConnectionTimestamp;
	private Instant lastConnectionTimestamp;

	public GridCore() {
	}

	public GridCore(String name, boolean primaryNode, String wsAddress, String webAddress) {
		this.name = name;
		this.primaryNode = primaryNode;
		this.wsAddress = wsAddress;
		this.webAddress = webAddress;
		// Each timestamp comes from its own DateUtil.getInstantMs call made during construction.
		this.firstConnectionTimestamp = DateUtil.getInstantMs();
		this.lastConnectionTimestamp = DateUtil.getInstantMs();
	}

	/**
	 * Stored as a CLOB and required by bean validation; both address getters use the same mapping.
	 */
	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPrimaryNode() {
		return primaryNode;
	}

	public void setPrimaryNode(boolean primaryNode) {
		this.primaryNode = primaryNode;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getWsAddress() {
		return wsAddress;
	}

	public void setWsAddress(String wsAddress) {
		this.wsAddress = wsAddress;
	}

	@NotNull
	public Instant getFirstConnectionTimestamp() {
		return firstConnectionTimestamp;
	}

	public void setFirstConnectionTimestamp(Instant firstConnectionTimestamp) {
		this.firstConnectionTimestamp = firstConnectionTimestamp;
	}

	@NotNull
	public Instant getLastConnectionTimestamp() {
		return lastConnectionTimestamp;
	}

	public void setLastConnectionTimestamp(Instant lastConnectionTimestamp) {
		this.lastConnectionTimestamp = lastConnectionTimestamp;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getWebAddress() {
		return webAddress;
	}

	public void setWebAddress(String webAddress) {
		this.webAddress = webAddress;
	}

	@Transient
	public String getSanitisedWsAddress() {
		if (StringUtil.isEmpty(this.wsAddress)) {
			return null;
		}
		String sanitisedAddress = this.wsAddress;
		if (!sanitisedAddress.endsWith("/")) {
			sanitisedAddress = sanitisedAddress + "/";
		}
		return sanitisedAddress;
	}
}
