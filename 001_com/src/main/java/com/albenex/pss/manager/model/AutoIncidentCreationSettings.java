/*
 * Settings for creating incidents automatically: an enabled flag, a whole-recording flag and an
 * expression. They are stored as JSON through the nested user type. Instances can be copied field
 * by field and compared by value.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

public class AutoIncidentCreationSettings implements Serializable {
	private static final long serialVersionUID = -7014149671922364070L;

	public boolean enabled;
	public boolean wholeRecording;
	public String autoIncidentCreationExpression;

	public static class AutoIncidentCreationSettingsUserType extends JsonUserType<AutoIncidentCreationSettings> {

		public AutoIncidentCreationSettingsUserType() {
			super(AutoIncidentCreationSettings.class);
		}
	}

	public AutoIncidentCreationSettings() {
	}

	/**
	 * Copies all three fields into a new instance. A null source throws NullPointerException.
	 */
	public AutoIncidentCreationSettings(final AutoIncidentCreationSettings source) {
		this(source.enabled, source.wholeRecording, source.autoIncidentCreationExpression);
	}

	public AutoIncidentCreationSettings(final boolean enabled, final boolean wholeRecording, final String autoIncidentCreationExpression) {
		this.enabled = enabled;
		this.wholeRecording = wholeRecording;
		this.autoIncidentCreationExpression = autoIncidentCreationExpression;
	}

	public static AutoIncidentCreationSettings getDefault() {
		final AutoIncidentCreationSettings onb = new AutoIncidentCreationSettings();
		onb.enabled = false;
		onb.wholeRecording = false;
		// The default expression is an empty string, not null. equals uses Objects.equals, so a
		// default does not equal an instance whose expression is null.
		onb.autoIncidentCreationExpression = "" ;
		return onb;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AutoIncidentCreationSettings that = (AutoIncidentCreationSettings) o;
		return enabled == that.enabled && wholeRecording == that.wholeRecording && Objects.equals(autoIncidentCreationExpression, that.autoIncidentCreationExpression);
	}
}
