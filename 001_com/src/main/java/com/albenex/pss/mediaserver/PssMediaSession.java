/*
 * Holds one media session's secret, origin, resources and annotations, merged step by step from
 * MediaInfoDto objects supplied by the resource store. add sets the secret and origin only while
 * they are still null, and builds each resource's video source once. Later dtos can prune
 * resources and annotations down to valid id sets. Expiry is a sliding window: each touch moves it
 * EXPIRY_TIME_MS past the current time, and isLive lets the session store drop expired sessions.
 * Lookups and add synchronize on the session.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.webserver.api.MediaSessionId;
import com.albenex.pss.mediaserver.video.ConcatRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PssMediaSession implements MediaSession {

	private static final Log LOG = Log.makeLog();

	public final int sessionNumber;
	public String sessionSecret;
	public String origin;
	private long expiryTime; // expire after this time
	private final boolean allowCaching;

	/**
	 * Group ids seen in added annotations and resources, used to prune resources when a valid id
	 * set arrives.
	 */
	private final HashSet<String> mgroupids = new HashSet<>();
	private final HashMap<String, PssMediaResource> resources = new HashMap<>();
	/**
	 * Keyed by annotation id. A value is null when its config failed to parse, so findAnnotation
	 * returns null both for unknown ids and for invalid configs.
	 */
	private final HashMap<Long, AnnotationConfig> annotations = new HashMap<>();

	public PssMediaSession(int sessionNumber, InitSettings initSettings) {
		this.sessionNumber = sessionNumber;
		long now = System.currentTimeMillis();
		expiryTime = now + EXPIRY_TIME_MS;
		allowCaching = initSettings.getMediaServerCaching();
	}

	public boolean checkAuth(MediaSessionId sessionId) {
		// A session with no secret yet fails every check, as does a null id or a null secret; the
		// comparison is exact and case-sensitive.
		return sessionSecret != null && sessionId != null && sessionSecret.equals(sessionId.secret);
	}

	public synchronized PssMediaResource findResource(String name) {
		return resources.get(name);
	}

	public synchronized AnnotationConfig findAnnotation(long annotationId) {
		return annotations.get(annotationId);
	}

	public boolean isLive(long now) {
		// The session counts as expired from the expiry instant onward.
		return now < expiryTime;
	}

	@Override
	public String getOrigin() {
		return origin;
	}

	@Override
	public String toString() {
		return "#" + sessionNumber;
	}

	@Override
	public void touch() {
		long now = System.currentTimeMillis();
		expiryTime = now + EXPIRY_TIME_MS;
	}

	@Override
	public boolean allowCaching() {
		return allowCaching;
	}

	public void close() {
		// nothing to release; expiry is governed by expiryTime
	}

	public synchronized void add(MediaInfoDto dto, FileStoreFileRefResolver fileResolver) throws MediaSessionRequestException {
		// first process session details and annotations
		if (origin == null) origin = dto.origin;
		if (sessionSecret == null) sessionSecret = dto.sessionSecret;
		if (dto.annotation != null) {
			if (dto.annotation.mgroupid != null)
				mgroupids.add(dto.annotation.mgroupid);
			AnnotationConfig config; try {
				config = AnnotationConfig.parse(dto.annotation.annotationConfig);
			} catch (Throwable t) {
				LOG.warn("Ignoring invalid annotation %s: %s", dto.annotation.id, t.getMessage());
				config = null; // ignore it
			}
			// An invalid config is stored as null, so its id stays present in the map.
			annotations.put(dto.annotation.id, config);
		}
		// now add any resource
		if (dto.resource != null) {
			MediaResourceDto resourceDto = dto.resource;
			if (resourceDto.name == null) throw new MediaSessionRequestException("name missing from resource");
			if (resourceDto.mgroupid != null)
				mgroupids.add(resourceDto.mgroupid);
			PssMediaResource resource = resources.get(resourceDto.name);
			boolean newResource = resource == null;
			if (newResource) {
				// Only a new resource must list video files; updates to an existing resource may
				// omit them.
				if (resourceDto.videoFiles == null) throw new MediaSessionRequestException("videoFiles missing from new resource");
				resource = new PssMediaResource(resourceDto.name, resourceDto.mgroupid);
			}
			// A dto can only turn allowPlay on, never off.
			if (resourceDto.allowPlay != null) resource.allowPlay |= resourceDto.allowPlay;
			// resources that can't be played keep sorted thumbnail offsets
			if (!resource.allowPlay && resourceDto.thumbnailOffsets != null) {
				// Offsets are taken only while play is disallowed, and the dto's list is sorted in
				// place.
				resource.thumbnailOffsets = resourceDto.thumbnailOffsets;
				Collections.sort(resource.thumbnailOffsets);
			}
			// build the video source only once per resource
			boolean setupOk = true;
			// The source is built only once, so later dtos with video files do not rebuild it or
			// change the watermark, protection or annotation settings.
			if (resource.source == null && resourceDto.videoFiles != null) {
				List<RandomAccessVideoSource> videoFiles = new ArrayList<>();
				List<Double> durations = new ArrayList<>();
				for (MediaResourceDto.PlaybackMetadataDto playbackMetadataDto : resourceDto.videoFiles) {
					RandomAccessVideoSource fileSource = createVideoSource(fileResolver, playbackMetadataDto);
					// One failed file stops the loop and leaves the resource without a source, so
					// a new resource is then not stored.
					if (fileSource == null) {
						setupOk = false;
						break;
					}
					videoFiles.add(fileSource);
					durations.add(playbackMetadataDto.duration);
				}
				if (setupOk) {
					// Two files with durations 30.0 and 45.5 are joined into a
					// ConcatRandomAccessVideoSource built with those durations; a single file is
					// used directly.
					if (videoFiles.size() == 1) resource.source = videoFiles.get(0);
					else resource.source = new ConcatRandomAccessVideoSource(videoFiles, durations);
					resource.syntheticBurninFormat = resourceDto.syntheticBurnFormat;
					resource.watermark = resourceDto.watermark;
					resource.videoDownloaderProtection = resourceDto.videoDownloaderProtection;
					if (!StringUtil.isEmpty(resourceDto.annotationConfig)) {
						resource.annotation = AnnotationConfig.parse(resourceDto.annotationConfig);
						// An empty parsed annotation is dropped, so completeRequest treats the
						// resource as unannotated.
						if (resource.annotation.isEmpty()) resource.annotation = null;
					}
				}
			}
			// only keep new resources whose sources were set up
			if (newResource && setupOk) resources.put(resourceDto.name, resource);
		}
		// Group ids outside the valid set are dropped. Resources are pruned only when that removed
		// some id, and pruning also removes any resource with a null mgroupid.
		if (dto.validMgroupIds != null)
			if (mgroupids.retainAll(dto.validMgroupIds))
				resources.values().removeIf(r -> !mgroupids.contains(r.mgroupid));
		// Annotations whose id is not in the valid set are dropped.
		if (dto.validAnnotationIds != null)
			annotations.keySet().retainAll(dto.validAnnotationIds);
	}

	/**
	 * Turns any exception while building one file's source into a logged null, which add treats as
	 * a failed setup.
	 */
	private static RandomAccessVideoSource createVideoSource(FileStoreFileRefResolver refResolver, MediaResourceDto.PlaybackMetadataDto dto) {
		try {
			return VideoSourceBuilder.fromDto(refResolver, dto).build();
		} catch (Exception e) {
			LOG.error(e, "Resource setup failed: %s", e.getMessage());
			return null;
		}
	}

	public String getStatusString() {
		// ttl is the milliseconds left and goes negative once the session has expired.
		return String.format("%s mgroups: %s res: %s ann: %s ttl: %s", sessionNumber, StringUtil.cList(mgroupids),
				resources.size(), annotations.size(), expiryTime - System.currentTimeMillis());
	}
}
