/*
 * Holds one mail session property name and its value as a mutable, serialisable pair. Two
 * instances are equal when both fields match, with nulls compared as equal, and toString renders
 * them as "property=value".
 */
package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One mail session property (e.g. "mail.smtp.host") and its value, as given to Jakarta Mail.
 */
public class EmailProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	public String property;
	public String value;

	/**
	 * Leaves both fields null, so toString then gives "null=null" and the instance equals any
	 * other empty one.
	 */
	public EmailProperty() {
	}

	public EmailProperty(String property, String value) {
		this.property = property;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		EmailProperty other = (EmailProperty) o;
		return Objects.equals(property, other.property) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(property, value);
	}

	@Override
	public String toString() {
		return property + "=" + value;
	}
}
