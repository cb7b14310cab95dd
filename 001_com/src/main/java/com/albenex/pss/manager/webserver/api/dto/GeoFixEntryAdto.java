/*
 * Holds one timestamped position fix for the API: a latitude, a longitude and an optional speed
 * and bearing. The class is serializable, and its nested subclass binds it to JsonUserType. Every
 * constructing path ends in the five-argument constructor, which replaces a missing timestamp with
 * the current time. Static factories convert GeoFixEntry entities and two external-agent payloads,
 * and they return null when the input or its coordinates are missing.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGeoFixAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGeoFixWithTimestampAdto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@XmlRootElement(name="GeoFixEntryAdto")
public class GeoFixEntryAdto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Schema(description = "Timestamp of the location entry")
	public Date timeStamp;
	
	@Schema(description = "Latitude of the location entry")
	public double lat;
	@Schema(description = "Longitude of the location entry")
	public double lng;
	@Schema(description = "Speed of the location entry in metres per second")
	public Double speed;
	@Schema(description = "Degrees clockwise from true North of the location entry")
	public Double bearing;
	
	protected GeoFixEntryAdto() {
	}
	
	public GeoFixEntryAdto(GeoFixEntry entry)
	{
		// Needs a non-null entry with a non-null fix. The entry's timestamp may still be null, and
		// the delegate then uses the current time.
		this(entry.getFix().getLat(), entry.getFix().getLng(), entry.getFix().getSpeedMpsOrNull(), entry.getFix().getBearingOrNull(), entry.getTimeStamp());
	}
	
	public GeoFixEntryAdto(double lat, double lng, Double speed, Double bearing, Date timestamp)
	{
		this.lat = lat;
		this.lng = lng;
		this.speed = speed;
		this.bearing = bearing;
		// A null timestamp becomes the construction time, so timeStamp is never null after this
		// constructor.
		this.timeStamp = (timestamp != null) ? timestamp : new Date();
	}
	
	public static GeoFixEntryAdto fromExternalAgent(ExternalAgentGeoFixAdto geoLocation)
	{
		// A fix without both coordinates becomes null instead of being stored with 0.0 defaults.
		// This payload has no timestamp, so the fix is stamped with the current time.
		if(geoLocation==null || geoLocation.lat==null || geoLocation.lng==null) {
			return null;
		}
		return new GeoFixEntryAdto(geoLocation.lat, geoLocation.lng, geoLocation.speed, geoLocation.bearing, new Date());
	}
	
	public static GeoFixEntryAdto fromExternalAgent(ExternalAgentGeoFixWithTimestampAdto geoLocation)
	{
		if(geoLocation==null || geoLocation.lat==null || geoLocation.lng==null) {
			return null;
		}
		// Here the agent's own timestamp is used, and the constructor falls back to the current
		// time only when it is null.
		return new GeoFixEntryAdto(geoLocation.lat, geoLocation.lng, geoLocation.speed, geoLocation.bearing, geoLocation.timestamp);
	}
	
	public static List<GeoFixEntryAdto> fromEntries(Collection<GeoFixEntry> entries)
	{
		// A null collection yields a new empty list rather than null. Null elements inside the
		// collection are not skipped and fail in the entry constructor.
		return entries == null ? new ArrayList<>() : entries.stream().map(GeoFixEntryAdto::new).collect(Collectors.toList());
	}
	
	public static GeoFixEntryAdto fromEntry(GeoFixEntry entry)
	{
		return entry == null ? null : new GeoFixEntryAdto(entry);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeoFixEntryAdto other = (GeoFixEntryAdto) obj;
		if (bearing == null) {
			if (other.bearing != null)
				return false;
		} else if (!bearing.equals(other.bearing))
			return false;
		// Coordinates are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ,
		// which matches how Objects.hash hashes the boxed doubles.
		if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
			return false;
		if (Double.doubleToLongBits(lng) != Double.doubleToLongBits(other.lng))
			return false;
		if (speed == null) {
			if (other.speed != null)
				return false;
		} else if (!speed.equals(other.speed))
			return false;
		if (timeStamp == null) {
			if (other.timeStamp != null)
				return false;
		} else if (!timeStamp.equals(other.timeStamp))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(timeStamp, lat, lng, speed, bearing);
	}

	@Override
	public String toString()
	{
		// Speed and bearing appear only when speed is present: lat 51.5, lng -0.1, speed 3.0 and
		// bearing 90.0 give "(51.5,-0.1,3.0m/s,90.0°)". A null bearing prints as "null".
		if(speed != null) {
			return "(" + lat + "," + lng + "," + speed + "m/s," + bearing + "\u00b0)";
		}
		return "(" + lat + "," + lng + ")";
	}

	/**
	 * Binds JsonUserType to GeoFixEntryAdto by passing the class to the base constructor.
	 */
	public static class GeoFixEntryAdtoUserType extends JsonUserType<GeoFixEntryAdto> {
		public GeoFixEntryAdtoUserType()
		{
			super(GeoFixEntryAdto.class);
		}
	}
}
