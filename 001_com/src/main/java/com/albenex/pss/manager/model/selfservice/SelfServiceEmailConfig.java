/*
 * Holds one e-mail's subject and content templates and its HTML flag as plain public fields,
 * compared by value so that settings holding it can tell whether anything changed.
 */
package com.albenex.pss.manager.model.selfservice;

import java.io.Serializable;
import java.util.Objects;

/**
 * An e-mail that the server sends: the FreeMarker templates of its subject and content, and
 * whether the content is HTML.
 */
public class SelfServiceEmailConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	public String subjectTemplate;
	public String contentTemplate;
	public boolean sendAsHtml;

	public SelfServiceEmailConfig() {
	}

	/**
	 * The templates are kept as given; null is allowed, and two nulls compare equal in equals.
	 */
	public SelfServiceEmailConfig(String subjectTemplate, String contentTemplate, boolean sendAsHtml) {
		this.subjectTemplate = subjectTemplate;
		this.contentTemplate = contentTemplate;
		this.sendAsHtml = sendAsHtml;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing classes exactly means an instance of a subclass never equals this one.
		if (o == null || getClass() != o.getClass()) return false;
		SelfServiceEmailConfig other = (SelfServiceEmailConfig) o;
		return sendAsHtml == other.sendAsHtml && Objects.equals(subjectTemplate, other.subjectTemplate)
				&& Objects.equals(contentTemplate, other.contentTemplate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(subjectTemplate, contentTemplate, sendAsHtml);
	}
}
