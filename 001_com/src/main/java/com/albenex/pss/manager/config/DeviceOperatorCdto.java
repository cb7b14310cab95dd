/*
 * Represents a device operator with RFID, username, display name and external app credentials, and
 * offers a strict and a loose notion of sameness.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.util.StringUtil;
import com.google.gson.annotations.SerializedName;

public class DeviceOperatorCdto {

	/**
	 * Equal when username, external app username and RFID all match through StringUtil.areEqual;
	 * displayName and externalAppPassword are ignored.
	 */
	@Override
	public boolean equals(Object other) {

		return this == other || (other instanceof DeviceOperatorCdto && StringUtil.areEqual(username, ((DeviceOperatorCdto) other).username)
				&& StringUtil.areEqual(externalAppUsername, ((DeviceOperatorCdto) other).externalAppUsername) && StringUtil.areEqual(rfid, ((DeviceOperatorCdto) other).rfid));
	}

	/**
	 * Looser than equals: compares only usernames, after StringUtil.trimToEmpty and lower-casing,
	 * so "Bob" and "bob" match. Two nulls count as the same user, but one null against a non-null
	 * does not.
	 */
	public static final boolean isTheSameUser(DeviceOperatorCdto one, DeviceOperatorCdto other) {

		if (one == null && other == null) {
			return true;
		}

		if (one == null || other == null) {
			return false;
		}

		return StringUtil.areEqual(StringUtil.trimToEmpty(one.username).toLowerCase(), StringUtil.trimToEmpty(other.username).toLowerCase());
	}

	@SerializedName(value = "r")
	public String rfid;
	@SerializedName(value = "u")
	public String username;
	@SerializedName(value = "d")
	public String displayName;
	@SerializedName(value = "eu")
	public String externalAppUsername;
	@SerializedName(value = "ep")
	public String externalAppPassword;

}
