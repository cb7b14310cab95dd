package com.albenex.pss.manager.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Objects;

/**
 * One position fix: a location in decimal degrees, with the speed in metres per second and the
 * bearing in degrees from true north when the source gave them. Embedded in geo_location_entry as
 * lat, lng, speed and bearing.
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class GeoFix implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Metres per second in one knot.
	 */
	private static final double MPS_PER_KNOT = 0.514444444444;

	private double lat;
	private double lng;
	/**
	 * Null when the source gave no speed, and likewise for bearing, so 0 stays distinct from
	 * unknown.
	 */
	private Double speed;
	private Double bearing;

	/**
	 * For JPA.
	 */
	protected GeoFix() {
	}

	public GeoFix(double lat, double lng) {
		// Speed and bearing stay null.
		this(lat, lng, null, null);
	}

	/**
	 * @param speed metres per second, or null
	 * @param bearing degrees, or null
	 */
	public GeoFix(double lat, double lng, Double speed, Double bearing) {
		this.lat = lat;
		this.lng = lng;
		this.speed = speed;
		this.bearing = bearing;
	}

	public static GeoFix from(GeoLocation location) {
		// GeoLocation holds no speed or bearing, so both stay null. A null location gives null.
		return location == null ? null : new GeoFix(location.getLat(), location.getLng());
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

	/**
	 * Protected for JPA property access. Callers use getSpeedMpsOrNull and getBearingOrNull
	 * instead.
	 */
	protected Double getSpeed() {
		return speed;
	}

	protected void setSpeed(Double speed) {
		this.speed = speed;
	}

	protected Double getBearing() {
		return bearing;
	}

	protected void setBearing(Double bearing) {
		this.bearing = bearing;
	}

	@Transient
	public boolean hasSpeed() {
		return speed != null;
	}

	@Transient
	public boolean hasBearing() {
		return bearing != null;
	}

	@Transient
	public Double getSpeedMpsOrNull() {
		return speed;
	}

	/**
	 * The speed in knots; only when hasSpeed().
	 */
	@Transient
	public double getSpeedKnots() {
		// Unboxing throws NullPointerException when there is no speed. 10 m/s gives 10 / 0.514444
		// ≈ 19.44 knots.
		return speed / MPS_PER_KNOT;
	}

	@Transient
	public Double getBearingOrNull() {
		return bearing;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		GeoFix that = (GeoFix) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which keeps equals
		// consistent with hashCode.
		return Double.compare(lat, that.lat) == 0 && Double.compare(lng, that.lng) == 0
				&& Objects.equals(speed, that.speed) && Objects.equals(bearing, that.bearing);
	}

	@Override
	public int hashCode() {
		// Hashes all four fields that equals compares.
		return Objects.hash(lat, lng, speed, bearing);
	}

	@Override
	public String toString() {
		// Leaves out speed and bearing, so two unequal fixes can print the same.
		return lat + ", " + lng;
	}
}
