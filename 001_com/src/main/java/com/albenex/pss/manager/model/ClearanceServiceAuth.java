/*
 * Entity holding a single JSON document, stored as a character large object and required to be
 * non-null, which it exposes parsed into a ClearanceConfiguration on demand.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.clearance.ClearanceConfiguration;
import com.albenex.pss.manager.logic.clearance.ClearanceUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class ClearanceServiceAuth extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;
	
	private String json;
	
	protected ClearanceServiceAuth() { }

	public ClearanceServiceAuth(String json) {
		this.json = json;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
	
	/**
	 * Not persisted; ClearanceUtil parses the JSON again on every call, since this class keeps no
	 * parsed copy.
	 */
	@Transient
	public ClearanceConfiguration getClearanceConfiguration() {
		return ClearanceUtil.jsonToClearanceConfig(json);
	}
}
