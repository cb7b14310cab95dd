/*
 * Entity with one analysis text column stored as a character large object. Unlike the other
 * entities here, it declares no constructor and no @NotNull, so the text may be null.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class ComputerAnalysisData extends SerializableHibernateEntity {
	private static final long serialVersionUID = -4746939222470592502L;
	
	private String analysisData;

	@JdbcTypeCode(Types.CLOB)
	public String getAnalysisData() {
		return analysisData;
	}

	public void setAnalysisData(String analysisData) {
		this.analysisData = analysisData;
	}
}
