package com.albenex.pss.manager.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

/**
 * A point on the earth in decimal degrees (WGS 84), embedded in its owner's table as lat and lng
 * (the owner may rename the columns).
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class GeoLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private double lat;
	private double lng;

	/**
	 * For JPA.
	 */
	protected GeoLocation() {
	}

	public GeoLocation(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * The location read from a file's metadata, or null.
	 */
	public static GeoLocation from(com.albenex.pss.util.GeoLocation location) {
		// Converts from the util class. A null location stays null.
		return location == null ? null : new GeoLocation(location.getLat(), location.getLng());
	}

	public double getLat() {
		return lat;
	}

	protected void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	protected void setLng(double lng) {
		this.lng = lng;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		GeoLocation that = (GeoLocation) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, matching
		// Double.hashCode below.
		return Double.compare(lat, that.lat) == 0 && Double.compare(lng, that.lng) == 0;
	}

	@Override
	public int hashCode() {
		// Uses Double.hashCode, which works on the bit pattern, so it agrees with Double.compare
		// in equals.
		return 31 * Double.hashCode(lat) + Double.hashCode(lng);
	}

	@Override
	public String toString() {
		// Gives text such as "51.5, -0.12".
		return lat + ", " + lng;
	}
}
