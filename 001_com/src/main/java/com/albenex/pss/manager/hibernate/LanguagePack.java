/*
 * Persistent language pack that holds a locale code, a display name, an enabled flag, raw YAML
 * bytes and an optional help file, with JPA mapping annotations placed on the getters.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.model.AttachedFile;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class LanguagePack extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String localeCode;
	private String displayName;
	private boolean enabled;
	private byte[] yaml;
	private AttachedFile helpFile;
	
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getLocaleCode() {
		return localeCode;
	}
	
	public void setLocaleCode(String localeCode) {
		this.localeCode = localeCode;
	}
	
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The YAML is stored as raw bytes; the getter and setter pass the array itself, without making
	 * a copy.
	 */
	public byte[] getYaml() {
		return yaml;
	}
	
	public void setYaml(byte[] yaml) {
		this.yaml = yaml;
	}
	
	/**
	 * Help file link stored in the attached_file_id foreign key column.
	 */
	@OneToOne
	@JoinColumn(name="attached_file_id")
	public AttachedFile getHelpFile() {
		return helpFile;
	}

	public void setHelpFile(AttachedFile helpFile) {
		this.helpFile = helpFile;
	}
}
