package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * An audit entry's event type and text in one of the enabled audit languages. The entry links its
 * translations through audit_id (see AuditEntry.getAuditLogTranslations).
 */
@Entity
@Table(name = "audit_log_translation")
public class AuditLogTranslation extends SerializableHibernateEntity {

	private static final long serialVersionUID = 1L;

	private String languageLocaleCode;
	private String eventTypeMessage;
	private String text;

	public AuditLogTranslation() {
	}

	/**
	 * Required, at most 128 characters: the audit language this row holds the entry in.
	 */
	@NotNull
	@Column(length = 128)
	public String getLanguageLocaleCode() {
		return languageLocaleCode;
	}

	public void setLanguageLocaleCode(String languageLocaleCode) {
		this.languageLocaleCode = languageLocaleCode;
	}

	/**
	 * At most 255 characters and nullable, unlike the locale code.
	 */
	@Column(length = 255)
	public String getEventTypeMessage() {
		return eventTypeMessage;
	}

	public void setEventTypeMessage(String eventTypeMessage) {
		this.eventTypeMessage = eventTypeMessage;
	}

	/**
	 * The translated text, or null when the language has no translation of the entry's template.
	 */
	@JdbcTypeCode(Types.CLOB)
	public String getText() {
		return text;
	}

	/**
	 * Null is allowed and stands for a language with no translation of the template.
	 */
	public void setText(String text) {
		this.text = text;
	}
}
