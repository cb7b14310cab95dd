/*
 * Public-field data holder for an exported incident's metadata: identity and times, custom fields,
 * clips with their videos, bookmarks, child incident paths and a location. The nested classes are
 * mutable holders with no logic beyond Location's converters, which pass null through.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.webserver.api.dto.IncidentCompositeVideoAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

public class JsonExportIncidentMetadata {
	public long id;
	public String exportId;
	public String combinedFile;
	public String url;
	public Date createdTimeStamp;
	public Date editedTimeStamp;
	public String signature;
	public String owner;
	/**
	 * Refers to the nested CustomField class below, not to a model type.
	 */
	public List<CustomField> customFields;
	public IncidentCompositeVideoAdto compositeClipInfo;


	public List<Clip> clips;
	public List<Bookmark> bookmarks;
	public List<ChildIncident> incidents;
	public Location location;

	/**
	 * Carries a text value, a date and a timestamp side by side; nothing here says which must be
	 * set.
	 */
	public static class CustomField {
		public String name;
		public String value;
		public LocalDate date;
		public Date timestamp;
	}

	public static class Clip {
		public Date startTime;
		public Date endTime;
		public String fileName;
		public List<Video> videos;
		public String notes;
		public VideoFileMediaType type;
		/**
		 * Primitive ints, so an unset stream index reads as 0.
		 */
		public int audioStreamIndex;
		public int videoStreamIndex;
		public String videoStreamName;
		public String audioStreamName;
		public TrackedExportStatus exportStatus;
	}

	public static class Video {
		public String urn;
		public String name;
		public String fileName;
		public String originalFileName;
		public Date startTime;
		public Date endTime;
		public Location location;
		public String device;
		public String source;
		public String operator;
		public List<CustomField> customFields;
	}

	public static class Location {
		public double lat;
		public double lng;

		/**
		 * Each converter maps null to null, so a missing fix or location stays missing.
		 */
		public static Location fromGeoFix(GeoFix fix) {
			if (fix == null) {
				return null;
			}
			Location result = new Location();
			result.lat = fix.getLat();
			result.lng = fix.getLng();
			return result;
		}

		public static Location fromGeoLocation(GeoLocation location) {
			if (location == null) {
				return null;
			}
			Location result = new Location();
			result.lat = location.getLat();
			result.lng = location.getLng();
			return result;
		}

		public static GeoLocation toGeoLocation(Location location) {
			if (location == null) {
				return null;
			}
			return new GeoLocation(location.lat, location.lng);
		}
	}

	public static class Bookmark {
		public String name;
		public Date startTime;
	}

	public static class ChildIncident {
		/**
		 * A child incident is referenced only by this path string.
		 */
		public String path;
	}
}
