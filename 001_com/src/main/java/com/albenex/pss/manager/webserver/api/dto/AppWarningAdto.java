/*
 * Turns a monitoring Warning into a transfer object, with title and description localized through
 * the given UI accessor. The log is included only on request. equals, hashCode and toString work
 * on the copied fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

public class AppWarningAdto {

	public Long id;
	public Warning.WarningCode code;
	public Warning.WarningLevel level;
	public String title;
	public String description;
	public Boolean read;
	public Boolean isMarkdown;
	public String log;

	/**
	 * The short form passes detailed=false, so log stays null.
	 */
	public AppWarningAdto(Warning warning, UiBundle.Accessor ui) {
		this(warning, false, ui);
	}
	public AppWarningAdto(Warning warning, boolean detailed, UiBundle.Accessor ui) {
		this.id = warning.getId();
		this.code = warning.getWarningCode();
		this.level = warning.getWarningLevel();
		// Both texts go through ui.formatString, so they hold localized output rather than the raw
		// stored values.
		this.title = ui.formatString(warning.getTitle());
		this.description = ui.formatString(warning.getDescription());
		this.read = warning.isRead();
		this.isMarkdown = warning.isMarkdown();
		if(detailed) {
			this.log = warning.getLog();
		}
	}

	/**
	 * Hashes a subset of the fields equals compares (it leaves out level and log), so equal
	 * objects still hash the same. isMarkdown is in neither.
	 */
	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(this.id, this.code, this.title, this.description, this.read);
	}

	@Override
	public boolean equals(Object o) {
		if(o == this) {
			return true;
		}
		if(!(o instanceof AppWarningAdto)) {
			return false;
		}
		AppWarningAdto other = (AppWarningAdto)o;

		return ObjectUtil.areEqual(this.id, other.id)
				&& ObjectUtil.areEqual(this.code, other.code)
				&& ObjectUtil.areEqual(this.level, other.level)
				&& ObjectUtil.areEqual(this.title, other.title)
				&& ObjectUtil.areEqual(this.description, other.description)
				&& ObjectUtil.areEqual(this.log, other.log)
				&& ObjectUtil.areEqual(this.read, other.read);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("AppWarning[ ").append(this.code);
		// The title passes through StringUtil.shorten with a limit of 20 to keep the output brief.
		sb.append(", title='").append(StringUtil.shorten(this.title, 20)).append("'");
		sb.append(" ]");
		return sb.toString();
	}

}
