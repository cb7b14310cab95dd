/*
 * Settings for the poller that disables auto-provisioned users after a period without login. The
 * period is kept as a Duration next to the name of the unit chosen for it. The object can be
 * serialized to JSON with Gson. equals and hashCode use the same three fields, so equal instances
 * hash alike.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.DateUtil;
import com.google.gson.Gson;

import java.io.Serializable;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

public class AutoProvisioningSettings implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public boolean autoProvisioningPollerEnabled;
	public Duration timeSinceLastLoginToDisableAutoProvisionedUser;
	/**
	 * Holds the unit name, such as the text of ChronoUnit.DAYS.toString(). It should match the
	 * unit used to build the duration.
	 */
	public String timeSinceLastLoginToDisableAutoProvisionedUserUnit;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final AutoProvisioningSettings other = (AutoProvisioningSettings) obj;
		return autoProvisioningPollerEnabled == other.autoProvisioningPollerEnabled
				&& Objects.equals(timeSinceLastLoginToDisableAutoProvisionedUser,
						other.timeSinceLastLoginToDisableAutoProvisionedUser)
				&& Objects.equals(timeSinceLastLoginToDisableAutoProvisionedUserUnit, other.timeSinceLastLoginToDisableAutoProvisionedUserUnit);
	}

	public static AutoProvisioningSettings getDefault() {
		final AutoProvisioningSettings settings = new AutoProvisioningSettings();
		settings.autoProvisioningPollerEnabled = false;
		// Duration.of accepts DAYS, treating each day as exactly 24 hours, so the default is 30
		// times 24 hours.
		settings.timeSinceLastLoginToDisableAutoProvisionedUser = Duration.of(30L, ChronoUnit.DAYS);
		settings.timeSinceLastLoginToDisableAutoProvisionedUserUnit = ChronoUnit.DAYS.toString();
		return settings;
	}
	
	public static AutoProvisioningSettings getActiveDefaultForTesting() {
		final AutoProvisioningSettings settings = new AutoProvisioningSettings();
		settings.autoProvisioningPollerEnabled = true;
		// WEEKS has only an estimated length, so Duration.of would throw
		// UnsupportedTemporalTypeException for it. The week is therefore built through
		// DateUtil.getExactDuration.
		settings.timeSinceLastLoginToDisableAutoProvisionedUser = DateUtil.getExactDuration(1L, ChronoUnit.WEEKS);
		settings.timeSinceLastLoginToDisableAutoProvisionedUserUnit = ChronoUnit.WEEKS.toString();
		return settings;
	}
	
	public String toJson() {
		// A new Gson is created on each call, and it serializes the public fields by reflection.
		return new Gson().toJson(this);
	}

	@Override
	public int hashCode() {
		return Objects.hash(autoProvisioningPollerEnabled, timeSinceLastLoginToDisableAutoProvisionedUser, timeSinceLastLoginToDisableAutoProvisionedUserUnit);
	}
}
