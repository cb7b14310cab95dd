package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.dto.ThemeStyleAdto;

import java.io.Serializable;
import java.util.Objects;

/**
 * The look of the web client that an administrator has chosen: its colour style (empty for the
 * default). Stored in the settings as JSON.
 */
public class ThemeConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as a new style rather than null, so a config made with the constructor always has
	 * one.
	 */
	public ThemeStyleAdto style = new ThemeStyleAdto();

	/**
	 * Lets Hibernate map the whole config as one JSON value. Hibernate creates the type through
	 * its public no-argument constructor.
	 */
	public static class ThemeConfigUserType extends JsonUserType<ThemeConfig> {
		public ThemeConfigUserType() {
			super(ThemeConfig.class);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return Objects.equals(style, ((ThemeConfig) o).style);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(style);
	}
}
