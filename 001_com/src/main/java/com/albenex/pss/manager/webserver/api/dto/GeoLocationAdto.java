/*
 * Carries a latitude and longitude pair for the API and converts to and from the GeoLocation
 * model, with null mapping to null in both directions.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GeoLocation;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement(name="GeoLocationAdto")
public class GeoLocationAdto implements Serializable{
	private static final long serialVersionUID = 557952103446390133L;
	
	@Schema(description = "Latitude of the location entry")
	public double lat;
	@Schema(description = "Longitude of the location entry")
	public double lng;
	
	/**
	 * Leaves both coordinates at 0.0 for callers that fill in the public fields afterwards.
	 */
	public GeoLocationAdto()
	{
	}
	
	public GeoLocationAdto(double lat, double lng)
	{
		this.lat = lat;
		this.lng = lng;
	}
	
	public static GeoLocationAdto fromLocation(GeoLocation location)
	{
		if (location != null)
		{
			return new GeoLocationAdto(location.getLat(), location.getLng());
		}
		return null;		
	}
	
	public static GeoLocation toLocation(GeoLocationAdto location)
	{
		if (location != null){
			return new GeoLocation(location.lat, location.lng);
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeoLocationAdto other = (GeoLocationAdto) obj;
		// Coordinates are compared by bit pattern, so NaN matches NaN while 0.0 and -0.0 do not.
		if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
			return false;
		if (Double.doubleToLongBits(lng) != Double.doubleToLongBits(other.lng))
			return false;
		return true;
	}
}
