/*
 * Embeds one upload path in its owning export job's mapping. JPA reads and writes the path through
 * the getter and the protected setter, as the property access type requires, and stores it in a
 * non-null CLOB column. Equality and the hash code use only the path, so a set of these holds each
 * path once.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A file that an export job uploads to another site, by its path relative to the export's directory. Equal by path.
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class ExportJobUploadFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String relativePath;

	/**
	 * For JPA.
	 */
	protected ExportJobUploadFile() {
	}

	public ExportJobUploadFile(String relativePath) {
		this.relativePath = relativePath;
	}

	@Column(nullable = false)
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getRelativePath() {
		return relativePath;
	}

	protected void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// getClass rather than instanceof, so an instance of a subclass with the same path is not
		// equal to this one.
		return Objects.equals(relativePath, ((ExportJobUploadFile) o).relativePath);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(relativePath);
	}

	@Override
	public String toString() {
		return relativePath;
	}
}
