/*
 * Collects the media resources, annotations and annotation deletions of one media group and hands
 * them to the resource store in one batch when closed, setting up a session cookie afterwards if
 * the constructor chose cookie security. The constructor decides once how session access is put
 * into every resource URL. getThumbnail and getPlayResource walk the clip's buffer files, turn
 * each one with positive duration into playback metadata through createPlaybackMetadata, wrap the
 * list in a MediaResourceDto, attach watermark info and queue the resource until flush. Watermark
 * info is kept in a static cache shared by all batches, keyed by session id and video name, and
 * each lookup replaces a found entry with a refreshed one.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.VideoFileClipBuffer.ClipBufferFile;
import com.albenex.pss.manager.logic.watermark.WatermarkLogic;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto.PlayAssetInfo;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto.PlayAssetStreamInfo;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto.PlayRecordingVideoAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.BurninTextFormatDialect;
import com.albenex.pss.mediaserver.MediaAnnotationDto;
import com.albenex.pss.mediaserver.MediaResourceDto;
import com.albenex.pss.mediaserver.MediaResourceDto.PlaybackMetadataDto;
import com.albenex.pss.mediaserver.MediaResourceDto.WatermarkInfo;
import com.albenex.pss.mediaserver.MediaResourceForm;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.mediaserver.MediaSessionRequestHandler;
import com.albenex.pss.mediaserver.VideoSourceBuilder;
import com.albenex.pss.mediaserver.VideoSourceBuilder.PlaybackMetadataCreateException;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.mediaserver.watermark.Watermark;
import com.albenex.pss.mediaserver.watermark.WatermarkContext;
import com.albenex.pss.mediaserver.watermark.WatermarkInfoCache;
import com.albenex.pss.mediaserver.watermark.WatermarkProvider;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DeviceConfigUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds its pending items in plain lists with no locking, and sends them only when close is
 * called.
 */
public class MediaGroupBatchImpl implements MediaGroupBatch
{
	/* The default offset from the start of a thumbnail clip */
	private static final double DEFAULT_THUMBNAIL_OFFSET = 1.5;

	/* Resource name prefix for media groups of media elements */
	public static final String RESOURCE_MGROUPID_PREFIX = "mgroupid:";

	private static final Log LOG = Log.makeLog();

	/* Spacing between two thumbnails in the gallery */
	private static final double GALLERY_THUMBNAIL_STRIDE = 60;

	/* ID generator for media annotations */
	private static final AtomicLong NEXT_ANNOTATION_ID = new AtomicLong(1);

	/* If enabled, use cookie security for MediaSessionImpl resources instead of URL-based session secrets */
	public static boolean USE_COOKIE_SECURITY = true;

	/* Watermark cache for playback */
	private static final WatermarkInfoCache watermarkInfoCache = new WatermarkInfoCache();

	private final MediaSource source;
	private final PssVisit visit;
	private final String mgroupid;
	private final MediaSessionRequestHandler requestHandler;
	/**
	 * Path segment placed after the session number in every resource URL: either the session
	 * secret itself or one of the fixed markers chosen in the constructor.
	 */
	private final String urlSessionSecret;
	/**
	 * Pending resources, annotations and deleted annotation ids; flush passes them to the store
	 * and then empties them.
	 */
	private final List<MediaResourceDto> resources = new ArrayList<MediaResourceDto>();
	private final List<MediaAnnotationDto> annotations = new ArrayList<>();
	private final List<Long> deletedAnnotations = new ArrayList<>();
	private final MediaResourceStore resourceStore;
	/**
	 * Stays null unless cookies are used against a different HTTPS host, in which case it holds
	 * that host's root URL.
	 */
	private String cookieSetupServer;
	/**
	 * Set only in the two cookie branches of the constructor; while null, flush sets up no cookie.
	 */
	private MediaGroupBatchCookieDirectiveTarget cookieTarget;

	/**
	 * The cookieTarget argument is kept only when cookie security is chosen below; in every other
	 * branch it is dropped.
	 */
	public MediaGroupBatchImpl(MediaSource source, PssVisit visit, String mgroupid, MediaSessionRequestHandler requestHandler, MediaResourceStore resourceStore, MediaGroupBatchCookieDirectiveTarget cookieTarget)
	{
		this.source = source;
		this.visit = visit;
		this.mgroupid = mgroupid;
		this.requestHandler = requestHandler;
		this.resourceStore = resourceStore;

		// Without a custom URL prefix and with cookie security enabled, requests to the origin host use cookie
		// security; requests to another host use it only over HTTPS, otherwise the URL carries the session secret.
		if (visit.hasCustomUrlPrefix() || !USE_COOKIE_SECURITY)
		{
			// A custom URL prefix or disabled cookie security always puts the real session secret
			// into the URL.
			urlSessionSecret = source.sessionId.secret;
		}
		else if (requestHandler.alwaysGoesToCore())
		{
			// Requests that always go to the core get a fixed marker and no cookie target, so
			// flush sets up no cookie for them.
			urlSessionSecret = "js";
		}
		else if (requestHandler.getHostName() == null
				|| requestHandler.getHostName().equalsIgnoreCase(visit.getOriginHost()))
		{
			// An unknown host or one equal to the origin gets a cookie for the origin itself, so
			// cookieSetupServer stays null.
			urlSessionSecret = "ck";
			this.cookieTarget = cookieTarget;
		}
		else if (requestHandler.isHttps() != null && requestHandler.isHttps())
		{
			urlSessionSecret = "ck";
			this.cookieTarget = cookieTarget;
			// The cookie has to be set up on the other host, so its root URL is passed along to
			// the cookie target.
			this.cookieSetupServer = requestHandler.getRootUrl();
		}
		else
		{
			// A different host over plain HTTP gets no cookie; the URL carries the secret instead.
			urlSessionSecret = source.sessionId.secret;
		}

	}

	/**
	 * The only public way to send queued items; items queued after a close go out only with a
	 * later close.
	 */
	public void close()
	{
		flush();
	}

	private void flush()
	{
		// An empty batch neither touches the store nor sets up a cookie.
		if (resources.isEmpty() && annotations.isEmpty() && deletedAnnotations.isEmpty()) return;
		resourceStore.put(source.sessionId, mgroupid, source.getOrigin(), resources, annotations, deletedAnnotations);
		// Clearing after the put means a second close without new items returns at the empty check
		// instead of storing the same items again.
		resources.clear();
		annotations.clear();
		deletedAnnotations.clear();

		// The cookie is set up only after something has been stored for the session.
		if (cookieTarget != null)
		{
			cookieTarget.setupMediaSessionCookie(source, cookieSetupServer);
		}
	}

	/**
	 * Builds one thumbnail resource from the clip's files and queues it, returning its URL,
	 * display size and gallery offsets, or null when no file has positive duration.
	 */
	@Override
	public ThumbnailAdto getThumbnail(VideoFileClipBuffer clip, ThumbnailMode thumbnailMode, double defaultPlaybackOffset, Double thumbnailOffset)
	{
		ArrayList<PlaybackMetadataDto> playbackResources = new ArrayList<>();
		String resourceName = null;
		String uri = null;
		List<Double> offsets = null;
		double totalDuration = 0;
		// Video is collected until it covers the requested offset plus five seconds; for example,
		// an offset of 12 gathers files until 17 s are reached, and no offset gathers 5 s.
		double desiredDuration = (thumbnailOffset == null ? 0 : thumbnailOffset) + 5;

		Device device = null;
		PssUserOrGroup operator = null;

		for (ClipBufferFile cbf : clip.getClipFiles())
		{
			// Written as a negated comparison so that zero, negative and NaN durations are all
			// skipped.
			if (!(cbf.getDuration() > 0))
			{
				continue;
			}

			int videoIndex = clip.getVideoStreamIndex();
			// Thumbnails always use audio stream 0, so their resource names never carry an audio
			// suffix.
			int audioIndex = 0;

			PlaybackMetadataDto vfResource = createPlaybackMetadata(cbf.getVideoFile(), cbf.getStartOffset(), cbf.getDuration(), videoIndex, audioIndex);
			playbackResources.add(vfResource);

			// The name, URL, device and operator all come from the first file with positive
			// duration; later files only add playback metadata.
			if (uri == null)
			{
				device = cbf.getVideoFile().getDevice();
				operator = cbf.getVideoFile().getOperator();
				resourceName = constructResourceName(cbf.getVideoFile(), cbf.getStartOffset(), thumbnailMode, thumbnailOffset,
						clip.getAnnotationConfigDigest(), audioIndex, videoIndex);
				uri = getResourceUri(resourceName, MediaResourceForm.THUMBNAIL);
			}

			totalDuration += cbf.getDuration();

			// Usually we only want a thumbnail from the first file.  But if the thumbnail offset exceeds the
			// duration, we aggregate more video.  The gallery always aggregates all files.
			if (thumbnailMode != ThumbnailMode.GALLERY && totalDuration >= desiredDuration)
			{
				break;
			}
		}

		// The default playback offset is subtracted only when the video is longer than it; for
		// example, 30 s with a default of 4 leaves 26 s, and the offset is added back to each
		// stored thumbnail offset below.
		if (defaultPlaybackOffset > 0 && totalDuration > defaultPlaybackOffset)
		{
			totalDuration -= defaultPlaybackOffset;
		}

		if (thumbnailOffset == null)
		{
			// Without a requested offset, 1.5 s is used, or half the duration for short clips: 2 s
			// of video gives 1 s.
			thumbnailOffset = Math.min(DEFAULT_THUMBNAIL_OFFSET, totalDuration / 2);
		}

		if (!playbackResources.isEmpty() && uri != null && totalDuration > 0)
		{
			SettingsController settings = source.logic.getSettings();
			final String timecodeTrackFormat = settings.getTimecodeTrackConfig().withParameters(
					DeviceConfigUtil.deviceToConfig(device),
					operator == null ? null : operator.getUsername(),
					BurninTextFormatDialect.VIDEOMANAGER_LIVE,
					null
					).toFormatString();
			MediaResourceDto resource = new MediaResourceDto(resourceName, mgroupid, false, playbackResources, timecodeTrackFormat, null, settings.getVideoDownloaderProtection());

			// Reads the video name from the first clip file, which exists because at least one
			// file produced metadata.
			handleWatermarking(resource, getVideoName(clip));

			if (thumbnailMode == ThumbnailMode.GALLERY)
			{
				double stride = GALLERY_THUMBNAIL_STRIDE;
				// For example, 100 s gives (100+60+10)/60 = 2.83, so 2 thumbnails; 1200 s gives
				// 21, which is capped to 16 with a stride of (1200-5)/16 = 74.6875 s.
				int numThumbnails = (int) ((totalDuration + stride + 10) / stride);
				if (numThumbnails > 16)
				{
					numThumbnails = 16;
					stride = (totalDuration - 5) / numThumbnails;
				}
				offsets = new ArrayList<>(numThumbnails);
				resource.thumbnailOffsets = new ArrayList<>(numThumbnails);
				for (int i = 0; i < numThumbnails; i++)
				{
					// Each offset is 1.5 plus i times the stride, clamped to at most totalDuration
					// minus 0.75; for 100 s, thumbnail 1 sits at 61.5. The returned list keeps
					// these relative values while the resource gets them shifted by the default
					// playback offset.
					double offset = DEFAULT_THUMBNAIL_OFFSET + Math.min(i * stride, totalDuration - DEFAULT_THUMBNAIL_OFFSET / 2 - DEFAULT_THUMBNAIL_OFFSET);
					offsets.add(offset);
					resource.thumbnailOffsets.add(defaultPlaybackOffset + offset);
				}
			}
			else if (thumbnailMode == ThumbnailMode.SINGLE)
			{
				// SINGLE mode stores one absolute offset; any other mode leaves thumbnailOffsets
				// unset here.
				resource.thumbnailOffsets = CollectionUtil.list(defaultPlaybackOffset + thumbnailOffset);
			}

			// Must run after the offsets are set, since it receives them.
			clip.minifyAnnotationConfigForThumbnailsIfRequired(resource.thumbnailOffsets);

			Dimension size = null;
			{
				// Takes the first file in the list, even one skipped above for zero duration; size
				// stays null when its frame size is unknown.
				VideoFile vf = getFirstVideoFile(clip);
				if (vf.getFrameWidth() > 0 && vf.getFrameHeight() > 0)
				{
					AnnotationConfig ac = clip.getAnnotationConfig();
					SimpleTransformMatrix transform = ac == null ? SimpleTransformMatrix.IDENT : ac.getTransform();
					size = transform.apply(vf.getDisplaySize());

					// Adjust thumbnail size if there's a crop transformation
					if (ac != null && ac.crop != null)
					{
						// The transformed display size is scaled by the crop's width and height
						// factors; for example, 1920x1080 with factors 0.5 and 0.5 gives 960x540.
						size = new Dimension(
								(int) ((double) size.width * ac.crop.width),
								(int) ((double) size.height * ac.crop.height)
						);
					}
				}
			}

			resource.annotationConfig = clip.getAnnotationConfigString();

			// Queued only; the media store sees it at the next flush.
			resources.add(resource);
			// The msessid value is derived from the URL alone, so the same URL always gets the
			// same query string.
			return new ThumbnailAdto(uri + "?msessid=" + Math.abs(uri.hashCode()) % 1000000, size, offsets);
		}
		return null;
	}

	/**
	 * Throws on an empty list; in this class it is reached only after a file has produced
	 * metadata, so the list is not empty there.
	 */
	private VideoFile getFirstVideoFile(VideoFileClipBuffer clip)
	{
		if (clip.getClipFiles().isEmpty()) throw new IllegalStateException("Clip files collection is empty");
		return clip.getClipFiles().get(0).getVideoFile();
	}

	/**
	 * Builds and queues a playback resource for the clip, returning its URL (null for an empty
	 * clip), per-file video info, asset info and the watermark.
	 */
	@Override
	public PlayRecordingAdto getPlayResource(PlayableClip clip)
	{
		VideoFileClipBuffer buffer = clip.getBuffer();
		final double startOffset = getStartOffset(clip);
		LOG.info("Playing clip %s-%s +%s", buffer.getClipStart(), buffer.getClipEnd(), startOffset);

		PlayInfo playInfo = getAssetInfoAndVideoFileInfo(clip, buffer);

		MediaResourceDto resource = getMediaResource(clip.getBuffer());

		if (resource != null)
		{
			/*
			 * Store the watermark in the resource so that it reaches the media server with the resource config.
			 */
			resource.watermark = getCachedWatermarkInfo(getVideoName(buffer));

			resources.add(resource);
		}

		return new PlayRecordingAdto(
			clip.isEmpty() ? null : getResourceUri(resource != null ? resource.name : null, null),
			playInfo.videoAdtos, startOffset, buffer.getClipStart(), buffer.getClipEnd(), buffer.getDuration(), clip.isEmpty(), null, playInfo.playAssetInfo,
			resource != null ? resource.watermark : null
		);
	}

	/**
	 * Returns the playback position of the requested start video: the summed durations of all
	 * files before it, plus its default playback offset when the clip asks for it. For durations
	 * 10, 20 and 30 with the third as start, the result is 30; if the video appears twice, the
	 * later match wins, and without a start video it is 0.
	 */
	private double getStartOffset(PlayableClip clip)
	{
		VideoFile startAt = clip.getRequestedStartVideo();
		double startOffset = 0.0;
		double currentOffset = 0.0;
		List<ClipBufferFile> clipFiles = clip.getBuffer().getClipFiles();
		for (ClipBufferFile cbf : clipFiles)
		{
			if (startAt != null && startAt.equals(cbf.getVideoFile()))
			{
				startOffset = currentOffset;
			}
			currentOffset += cbf.getDuration();
		}

		if (clip.useDefaultPlaybackOffset() && startAt != null)
		{
			startOffset += startAt.getDefaultPlaybackOffset();
		}

		return startOffset;
	}

	/**
	 * Reloads the file in its own read-only context, which the try block closes; for an
	 * AI-redacted file it uses the first source file if there is one, otherwise the file itself.
	 */
	private String identifyRootSourceDeviceSerial(VideoFile videoFile)
	{
		try (PssHibernateThreadContext context = source.logic.getReadOnlyContext())
		{
			VideoFile file = context.db.videoFiles.get(videoFile);
			file = file.isAiRedacted()
					? file.getSourceVideoFiles().stream().findFirst().orElse(file)
					: file;
			return file.getDevice().getSerialNumber();
		}
	}

	/**
	 * Lists only real files, each with its offset counted over the real files before it; asset
	 * info comes from the first real file.
	 */
	private PlayInfo getAssetInfoAndVideoFileInfo(PlayableClip clip, VideoFileClipBuffer buffer)
	{
		PlayAssetInfo playAssetInfo = null;
		List<PlayRecordingVideoAdto> videoAdtos = new ArrayList<>();
		double offset = 0.0;
		for (ClipBufferFile clipBufferFile : buffer.getClipFiles())
		{
			if (isReal(clipBufferFile))
			{
				if (playAssetInfo == null) playAssetInfo = buildPlayAssetInfo(clipBufferFile.getVideoFile().getParsedAssetInfo());
				videoAdtos.add(new PlayRecordingVideoAdto(offset, clipBufferFile, identifyRootSourceDeviceSerial(clipBufferFile.getVideoFile()), clip.getPrerecordInfo(clipBufferFile)));
				offset += clipBufferFile.getDuration();
			}
		}
		return new PlayInfo(playAssetInfo, videoAdtos);
	}

	/**
	 * A file is real when it has positive duration and is not a placeholder video.
	 */
	private boolean isReal(ClipBufferFile cbf)
	{
		return cbf.getDuration() > 0 && !VideoFileClipBuffer.isFakeVideo(cbf.getVideoFile());
	}

	private static record PlayInfo(PlayAssetInfo playAssetInfo, List<PlayRecordingVideoAdto> videoAdtos){}

	/**
	 * Returns null for null asset info; missing stream lists become empty lists, and audio streams
	 * never carry empty intervals.
	 */
	public static PlayAssetInfo buildPlayAssetInfo(AssetInfo ai)
	{
		if (ai != null)
		{
			PlayAssetInfo playAssetInfo = new PlayAssetInfo();
			playAssetInfo.videoStreams = new ArrayList<>();
			if (ai.videoStreams != null)
				ai.videoStreams.forEach(s -> playAssetInfo.videoStreams.add(new PlayAssetStreamInfo(s.label, s.emptyIntervals)));
			playAssetInfo.audioStreams = new ArrayList<>();
			if (ai.audioStreams != null)
				ai.audioStreams.forEach(s -> playAssetInfo.audioStreams.add(new PlayAssetStreamInfo(s.label, null)));
			return playAssetInfo;
		}
		else
			return null;
	}

	/**
	 * Collects every file with positive duration, with no early stop, using the buffer's audio and
	 * video stream indices; returns null when no file qualifies.
	 */
	private MediaResourceDto getMediaResource(VideoFileClipBuffer buffer)
	{
		LinkedList<PlaybackMetadataDto> playbackMetadataList = new LinkedList<>();
		PssUserOrGroup operator = null;
		Device device = null;
		for (ClipBufferFile cbf : buffer.getClipFiles())
		{
			if (cbf.getDuration() > 0)
			{
				int audioIndex = buffer.getAudioStreamIndex();
				int videoIndex = buffer.getVideoStreamIndex();
				PlaybackMetadataDto playbackMetadata = createPlaybackMetadata(cbf.getVideoFile(), cbf.getStartOffset(),
						cbf.getDuration(), videoIndex, audioIndex);
				playbackMetadataList.add(playbackMetadata);

				if (device == null)
				{
					device = cbf.getVideoFile().getDevice();
					operator = cbf.getVideoFile().getOperator();
				}
			}
		}

		if (playbackMetadataList.isEmpty()) return null;


		// A random UUID makes every call a new resource, so play resources are never shared
		// between calls.
		UUID playUuid = UUID.randomUUID();
		String resourceName = "play" + playUuid;
		SettingsController settings = source.logic.getSettings();
		String timecodeTrackFormat = settings.getTimecodeTrackConfig().withParameters(
				DeviceConfigUtil.deviceToConfig(device),
				operator == null ? null : operator.getUsername(),
				BurninTextFormatDialect.VIDEOMANAGER_LIVE,
				null
				).toFormatString();
		// Device and operator for the timecode format come from the first file with positive
		// duration.
		MediaResourceDto resource = new MediaResourceDto(resourceName, mgroupid, true, playbackMetadataList, timecodeTrackFormat, null, settings.getVideoDownloaderProtection());
		resource.annotationConfig = buffer.getAnnotationConfigString();
		return resource;
	}

	/**
	 * Takes the next id from the shared counter and queues the annotation for the next flush.
	 */
	@Override
	public long createAnnotation(String annotationConfig)
	{
		long annotationId = NEXT_ANNOTATION_ID.getAndIncrement();
		annotations.add(new MediaAnnotationDto(annotationId, mgroupid, annotationConfig));
		return annotationId;
	}

	/**
	 * Queues the id for deletion at the next flush without checking that such an annotation was
	 * created.
	 */
	@Override
	public void deleteAnnotation(long id)
	{
		deletedAnnotations.add(id);
	}

	/**
	 * Builds a name from mode, URN and offsets; for gallery mode, URN X, clip offset 3 and no
	 * thumbnail offset it gives vfgX+3.00-10.00, since a missing offset is written as -10.
	 */
	private String getVideoFileResourceName(VideoFile videoFile, double clipOffset, ThumbnailMode mode, Double thumbnailOffset,
			String annotationConfigDigest, int audioStreamIndex, int videoStreamIndex)
	{
		String name = String.format("vf%s%s+%.2f%+.2f", mode == ThumbnailMode.GALLERY ? "g" : "", videoFile.getUrn(),
				clipOffset, thumbnailOffset == null ? -10 : thumbnailOffset);
		// The digest and stream indices are appended only when present or nonzero, so default
		// thumbnails keep the short name.
		if (!StringUtil.isEmpty(annotationConfigDigest))
		{
			name += "+a" + annotationConfigDigest;
		}
		if (audioStreamIndex != 0)
		{
			name += "+as" + audioStreamIndex;
		}
		if (videoStreamIndex != 0)
		{
			name += "+vs" + videoStreamIndex;
		}
		return name;
	}

	/**
	 * Placeholder videos get metadata holding only their start timestamp, offset and duration;
	 * real files go through VideoSourceBuilder, and a failure becomes a named client error for
	 * files without video streams or a 500 for any other reason.
	 */
	PlaybackMetadataDto createPlaybackMetadata(VideoFile videoFile, double startOffset, double duration,
			int videoIndex, int audioIndex)
	{
		if (VideoFileClipBuffer.isFakeVideo(videoFile))
		{
			PlaybackMetadataDto metadata = new PlaybackMetadataDto();
			metadata.extMeta = new VideoSourceExternalMetadata(videoFile.getStartTimeStamp().getTime(), 0L);
			metadata.startOffset = startOffset;
			metadata.duration = duration;
			return metadata;
		}

		try
		{
			String vttFormat = source.logic.videoLogic().getMetadataOverlayFormatForVideo(videoFile);
			List<VideoFile> splicedSubtitleVideoFiles = source.logic.videoLogic().findSpliceSubtitlesForVideo(videoFile);
			return new VideoSourceBuilder(videoFile, startOffset, duration, videoIndex,
					audioIndex,
					VideoSourceBuilder.unsafeLogicAccess(source.logic), vttFormat, splicedSubtitleVideoFiles).toDto();
		}
		catch (PlaybackMetadataCreateException e)
		{
			LOG.error(e, "Error getting playback metadata for multifile video");
			switch (e.reason)
			{
			case NO_VIDEO_STREAMS:
				throw new PssWebApplicationException("errorMultifileVideoAssetInfoNoVideoStream");
			default:
				throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * Passes session number and secret segment as one path part; a form adds its URL name as a
	 * further segment, while play resources pass null and get none.
	 */
	private String getResourceUri(String resourceName, MediaResourceForm form)
	{
		String url = requestHandler.getResourceUri(source.sessionId.number + "/" + urlSessionSecret, resourceName);
		if (form != null)
		{
			url += "/" + form.getUrlName();
		}

		return url;
	}

	private String constructResourceName(VideoFile videoFile, double startOffset, ThumbnailMode view,
			Double thumbnailOffset, String annotationConfigDigest, int audioStreamIndex, int videoStreamIndex)
	{
		final String resourceName = getVideoFileResourceName(videoFile, startOffset, view, thumbnailOffset,
				annotationConfigDigest, audioStreamIndex, videoStreamIndex);
		return addResourceVersion(resourceName);
	}

	/**
	 * Appends the group prefix and id directly with no separator, giving for example
	 * vfX+0.00-10.00mgroupid:42.
	 */
	private String addResourceVersion(final String resourceName)
	{
		return resourceName + RESOURCE_MGROUPID_PREFIX + mgroupid;
	}

	private void applyThumbnailWatermark(MediaResourceDto resources, WatermarkInfo watermarkInfo)
	{
		resources.watermark = watermarkInfo;
	}

	/**
	 * Replaces any entry for this session and video name.
	 */
	private void cachePlaybackWatermark(WatermarkInfo watermarkInfo, String videoName)
	{
		watermarkInfoCache.createOrReplace(source.sessionId, videoName, watermarkInfo);
	}


	/**
	 * Returns null when watermarking is off; on a cache miss it stores a newly built watermark,
	 * and on a hit it rebuilds the watermark from the cached context and the current visit and
	 * replaces the entry, so every call refreshes it.
	 */
	private WatermarkInfo getCachedWatermarkInfo(String videoName)
	{
		// Short-circuit
		if (!this.isWatermarkingEnabled()) return null;

		// Fetch from the cache or insert
		WatermarkInfo cachedWatermarkInfo = watermarkInfoCache.find(source.sessionId, videoName);
		WatermarkInfo currentWatermarkInfo = null;
		if (cachedWatermarkInfo == null)
		{
			currentWatermarkInfo = watermarkInfoCache.findOrCreate(
					source.sessionId,
					videoName,
					this.constructWatermarkInfo()
			);
		}
		else
		{
			currentWatermarkInfo = this.getCurrentTimeWatermarkInfo(cachedWatermarkInfo);
			this.cachePlaybackWatermark(currentWatermarkInfo, videoName);
		}

		// Return what we have
		return currentWatermarkInfo;
	}


	/**
	 * Builds the watermark context from the current visit alone, and the watermarks from the
	 * currently parsed watermark settings.
	 */
	private WatermarkInfo constructWatermarkInfo()
	{
		// Watermark infrastructure
		final WatermarkLogic watermarkLogic = source.logic.watermarkLogic();

		// Context
		final WatermarkContext watermarkContext = watermarkLogic.watermarkContextBuilderFactory().create().build(visit);

		// Watermark provider
		final WatermarkProvider watermarkProvider = watermarkLogic.watermarkProviderFactory().create(
				source.logic.getSettings().getWatermarkSettings().getParsedConfiguration()
		);

		// Watermark
		final List<Watermark> watermarks = watermarkProvider.getWatermarks();

		return new WatermarkInfo(
			watermarkContext,
			watermarks,
			false
		);
	}

	/**
	 * Same as constructWatermarkInfo, except that the context is built from the cached context
	 * together with the current visit.
	 */
	private WatermarkInfo getCurrentTimeWatermarkInfo(WatermarkInfo watermarkInfo)
	{
		// Watermark infrastructure
		final WatermarkLogic watermarkLogic = source.logic.watermarkLogic();

		// Context, rebuilt from the cached one
		final WatermarkContext watermarkContext = watermarkLogic.watermarkContextBuilderFactory().create().build(watermarkInfo.watermarkContext, visit);

		// Watermark provider
		final WatermarkProvider watermarkProvider = watermarkLogic.watermarkProviderFactory().create(
				source.logic.getSettings().getWatermarkSettings().getParsedConfiguration()
		);

		// Watermark
		final List<Watermark> watermarks = watermarkProvider.getWatermarks();

		return new WatermarkInfo(
			watermarkContext,
			watermarks,
			false
		);
	}

	/**
	 * Both setting checks read the live settings on every call, so a change takes effect on the
	 * next resource built.
	 */
	private boolean isThumbnailWatermarkingEnabled()
	{
		return source.logic.settingsLogic().getSettings().getThumbnailWatermarkSettings().enabled;
	}

	private boolean isWatermarkingEnabled()
	{
		return source.logic.settingsLogic().getSettings().getWatermarkSettings().enabled;
	}

	/**
	 * Throws when the buffer has no files, through getFirstVideoFile.
	 */
	private String getVideoName(VideoFileClipBuffer buffer)
	{
		return getFirstVideoFile(buffer).getName();
	}

	/**
	 * Clears the watermark when watermarking is off; otherwise fetches it, which also creates or
	 * refreshes the cache entry later used for playback, but attaches it only when thumbnail
	 * watermarking is enabled, leaving resource.watermark untouched otherwise.
	 */
	private void handleWatermarking(MediaResourceDto resource, String videoName)
	{
		if (!isWatermarkingEnabled())
		{
			resource.watermark = null;
			return;
		}

		WatermarkInfo watermarkInfo = getCachedWatermarkInfo(videoName);

		if (isThumbnailWatermarkingEnabled())
		{
			applyThumbnailWatermark(resource, watermarkInfo);
		}
	}
}
