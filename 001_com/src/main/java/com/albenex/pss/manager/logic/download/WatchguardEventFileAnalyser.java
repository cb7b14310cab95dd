/*
 * Analyses one downloaded WatchGuard event made of several files. analyseMultiFileVideo walks the
 * file names once: DASH manifests, VTT files and JSON sync files under "StreamN/" go to their
 * parsers, and a root audio file and a root metadata file are noted. The parsers fill instance
 * fields: the stream map, codecs, frame size, longest duration, first metadata time and the
 * AssetInfo. After the walk, VTT-only streams are dropped and the metadata is read. Empty
 * intervals are then derived, tags are mapped to custom field value ids, and everything is packed
 * into a VideoDownloadInfo. Fields are never reset, so a second call on one instance starts from
 * the first call's results.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.assetFiles.AssetAudioStream;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.assetFiles.AssetVideoStream;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.download.AuditProcessor;
import com.albenex.pss.manager.model.download.WGMetadataLogFile;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.Ternary;
import com.albenex.pss.util.dash.DashManifest;
import com.albenex.pss.util.dash.DashUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Watchguard files owner/officer, tags, audit info via file with generic file number.
 */
public class WatchguardEventFileAnalyser implements DownloadMultiFileAnalyser {

  private static final Log LOG = Log.makeLog();

  // File names within a WatchGuard event.
  private static final Pattern STREAM_FILE_PATTERN = Pattern.compile("Stream([0-9])/[^/]*video.*[.](mpd|vtt|json)");
  /**
   * The name must have no slash, so it is a root-level file, and must match whole: "audio", then
   * exactly one character, then ".mp4", so "cam_audio1.mp4" matches.
   */
  private static final Pattern ROOT_AUDIO_PATTERN = Pattern.compile("[^/]*audio.[.]mp4");
  /**
   * Root-level only, since there is no slash; if several names match, the last one in the element
   * order is the one parsed.
   */
  private static final Pattern METADATA_PATTERN = Pattern.compile("[^/]*metadata.json");

  /**
   * Keyed by custom field identifier; a tag whose identifier has no entry here keeps its raw text
   * value.
   */
  private final Map<String, CustomField> customFieldDefinitions;
  /**
   * Threshold handed to WatchguardEventTiming.findEmptyIntervals; it is read from the init
   * settings in create.
   */
  private final long minEmptyInterval;
  // Locale used to match tag values against custom field labels.
  private final CFLocale eventLocale;

  // Construction variables.
  private final AssetInfo ai = new AssetInfo();
  /**
   * Filled lazily through updateAssetVideoStream and later sorted by key into ai.videoStreams.
   */
  private final HashMap<Integer, AssetVideoStream> streamByNumber = new HashMap<>();
  /**
   * Result tags, identifier to text Variant; the method parameter of the same name shadows it,
   * hence the explicit this.tags below.
   */
  private final HashMap<String, Variant> tags = new HashMap<>();
  /**
   * Streams first seen through a VTT file; parseManifest takes a stream out again once its
   * manifest turns up.
   */
  private final HashSet<Integer> vttOnlyStreams = new HashSet<>();
  /**
   * 0 means not chosen yet; only the first avc video adaptation set found sets it.
   */
  private int videoCodec = 0; // Choose one output codec.
  /**
   * Stays 0 unless an avc adaptation set gives maxWidth; the same holds for frameHeight.
   */
  private int frameWidth = 0;
  private int frameHeight = 0;
  private int audioCodec = 0;
  /**
   * Null until a manifest is parsed; then it holds the largest manifest duration seen.
   */
  private Double duration = null;
  /**
   * Time of the first timed metadata row; used as the event start when none is provided.
   */
  private Date startTime = null;

  /**
   * Builds an analyser from the application's Logic: MEDIA custom field definitions, a CFLocale
   * pairing the event locale with the server locale, and the minimum empty interval.
   */
  public static WatchguardEventFileAnalyser create(Logic logic, String eventLocale) {
    // Fall back to the configured WatchGuard default locale.
    if (eventLocale == null) {
      eventLocale = logic.getSettings().getWgDefaultLocale();
    }
    // Custom field definitions used later to interpret tags.
    Map<String, CustomField> customFieldDefinitions = logic.customFieldsLogic().getFieldsByIdentifierPreferNonDeleted(CustomFieldFamily.MEDIA);
    return new WatchguardEventFileAnalyser(customFieldDefinitions,
    new CFLocale(eventLocale, logic.getSettings().getServerLocale()),
    logic.getInitSettings().getAnalysisMinEmptyInterval());
  }

  /**
   * audioInStreamDir starts true and is cleared only when a root-level audio file is seen during
   * analysis.
   */
  protected WatchguardEventFileAnalyser(
  Map<String, CustomField> customFieldDefinitions,
  CFLocale eventLocale,
  long minEmptyInterval
  ) {
    this.customFieldDefinitions = customFieldDefinitions;
    this.eventLocale = eventLocale;
    this.minEmptyInterval = minEmptyInterval;
    this.ai.audioInStreamDir = true;
  }

  /**
   * The order of steps matters: streams must all be known before VTT-only ones are removed, and
   * the metadata must be read before the start date is resolved, since it may supply startTime.
   */
  @Override
  public VideoDownloadInfo analyseMultiFileVideo(
  ExclusiveFileStoreDir dir,
  Date providedStartTime,
  Collection<AssetFile> elements,
  Map<String, String> tags,
  List<BookmarkInfo> bookmarks,
  String eventCategoryInternalIdentifier,
  GpsFixProcessor gpsFixProcessor,
  AuditProcessor auditProcessor,
  boolean hasOperator
  ) {
    assert dir != null;
    // Collects the parsed sync intervals per stream number for the empty interval calculation
    // after the loop.
    WatchguardEventTiming timings = new WatchguardEventTiming();
    ExclusiveFileStoreFile metadataFile = null;
    for (AssetFile af : elements) {
      // For example "Stream2/front_video.mpd" matches; the name must contain "video" before the
      // extension, and group 1 is a single digit, so stream numbers run 0 to 9.
      Matcher streamFileMatch = STREAM_FILE_PATTERN.matcher(af.getName());
      if (streamFileMatch.matches()) {
        // The group holds exactly one digit, so parseInt cannot fail here.
        int streamNumber = Integer.parseInt(streamFileMatch.group(1));
        switch (streamFileMatch.group(2)) {
          case "mpd":
            parseManifest(dir.file(af.getName()), af.getName(), af.getSize(), streamNumber);
            break;
          case "vtt":
            // Don't report VTT only.
            foundVttForStream(streamNumber);
            break;
          case "json":
            // Sync timings for empty interval calc.
            parseJsonSync(dir.file(af.getName()), af.getName(), streamNumber, timings);
            break;
          default:
            break;
        }
      }
      else if (ROOT_AUDIO_PATTERN.matcher(af.getName()).matches()) {
        // Audio lives at the root, not inside the stream directories.
        ai.audioInStreamDir = false;
      }
      else if (METADATA_PATTERN.matcher(af.getName()).matches()) {
        metadataFile = dir.file(af.getName());
      }
    }
    // If stream only contained a VTT, we planned to discard.
    for (Integer vttOnlyStream : vttOnlyStreams) {
      streamByNumber.remove(vttOnlyStream);
    }
    // Parse top level metadata: sets deviceType and operator, and possibly finds start time.
    String operator = null;
    if (metadataFile != null) {
      WatchguardEventMetadataBuilder metadataBuilder = new WatchguardEventMetadataBuilder();
      parseTopLevelMetadata(metadataFile, metadataBuilder, gpsFixProcessor, auditProcessor);
      // The operator is the officer of the last checkpoint row carrying one, or null.
      EventMetadata eventMetadata = metadataBuilder.build();
      if (eventMetadata != null) {
        operator = eventMetadata.operator;
      }
    }
    // Do empty intervals, only once have start date.
    Date eventStart = ObjectUtil.orElse(new Date[] { providedStartTime, startTime });
    if (eventStart != null) {
      // Each entry is a stream number and its empty intervals; a stream with sync data but no
      // other files gets a new entry here.
      timings.findEmptyIntervals(eventStart.toInstant(), minEmptyInterval).forEach((k, v) -> {
        updateAssetVideoStream(k, avs -> avs.emptyIntervals = v);
      });
    }
    // Sorting by key puts Stream0 before Stream1 and so on, whatever order the files arrived in.
    ai.videoStreams = streamByNumber.entrySet().stream()
    .sorted(Map.Entry.comparingByKey())
    .map(Map.Entry::getValue).collect(Collectors.toList());
    // Process the event tags.
    if (tags != null) {
      // The "EventCategory" tag is stored under the category's internal identifier; for
      // enumeration fields a display label is replaced by its value id.
      tags.forEach((key, value) -> {
        String identifier = getCustomFieldIdentifier(key, eventCategoryInternalIdentifier);
        CustomField cf = customFieldDefinitions.get(identifier);
        value = findTagIdentifier(cf, value, eventLocale);
        this.tags.put(identifier, Variant.text(value));
      });
    }
    // Duration is scaled by 90000 and rounded, e.g. 12.5 becomes 1125000; the operator metadata is
    // attached only when the caller has none and the metadata file named one.
    return new VideoDownloadInfo(
    null, null, null, null,
    duration == null ? 0l : Math.round(duration * 90000d), // duration
    startTime, Boolean.TRUE, null,
    frameWidth, frameHeight, VideoDar.SQUARE_PIXELS, 0,
    videoCodec, audioCodec,
    SimpleTransformMatrix.IDENT, null, null, bookmarks,
    Ternary.OTHER, Ternary.OTHER,
    this.tags, // tags
    0l, false,
    ai.toJson(),
    (hasOperator || operator == null) ? null : new DeviceOperatorMetadata(operator, null),
    true);
  }

  /**
   * Returns the value id of the enumeration entry whose label equals the value exactly;
   * non-enumeration fields, unknown fields, null values and labels with no match all come back
   * unchanged.
   */
  private static String findTagIdentifier(CustomField field, String value, CFLocale eventLocale) {
    if (value == null || field == null) {
      return value;
    }
    if (!field.isEnumeration()) {
      return value;
    }
    List<CustomFieldConfig.CustomFieldValueConfig> listEntries = field.getListConfig();
    if (listEntries == null) {
      return value;
    }
    // Search first for event lang code, but fallback to the server locale (and English!).
    LinkedHashSet<String> localeNames = new LinkedHashSet<>();
    localeNames.add(eventLocale.getRequestedLocale());
    localeNames.add(eventLocale.getServerLocale());
    localeNames.add("en");
    for (String localeName : localeNames) {
      // Both arguments are the same name, so each pass compares labels for just that locale.
      CFLocale locale = new CFLocale(localeName, localeName);
      String foundTag = listEntries.stream()
      .filter(e -> value.equals(e.getValueLabel(locale)))
      .findFirst()
      .map(CustomFieldConfig.CustomFieldValueConfig::getValueId)
      .orElse(null);
      if (foundTag != null) {
        return foundTag;
      }
    }
    return value;
  }

  /**
   * Records the manifest name and size on the stream before parsing, so a manifest that fails to
   * parse still leaves the stream reported.
   */
  private void parseManifest(ExclusiveFileStoreFile manifestFile, String fileName, long length, int streamNumber) {
    updateAssetVideoStream(streamNumber, vs -> {
      vs.label = "Stream" + streamNumber;
      vs.manifest = fileName;
      vs.manifestLength = length;
    });
    // If we had a VTT track only, we no longer wish to report it so remove from this set:
    // if we haven't seen any other files on this stream, we will remove the stream.
    vttOnlyStreams.remove(streamNumber);
    // Parse the manifest which can set the actual video codec (and other properties).
    parseManifestContent(manifestFile, streamNumber);
  }

  /**
   * Only the first period is read, and only adaptation sets with an mp4 MIME type and exactly one
   * representation are considered.
   */
  private void parseManifestContent(ExclusiveFileStoreFile manifestFile, int streamNumber) {
    DashManifest.MediaPresentationDescription manifest = readManifest(manifestFile);
    if (manifest != null) {
      // Take duration from the manifest if it is available; the longest stream duration is used.
      double streamDuration = DashUtil.parseDuration(manifest.mediaPresentationDuration, 0d);
      if (duration == null || streamDuration > duration) {
        duration = streamDuration;
      }
      if (manifest.periods != null && !manifest.periods.isEmpty()) {
        DashManifest.Period period = manifest.periods.get(0);
        if (period != null && period.adaptationSets != null) {
          // The list is replaced for every manifest with adaptation sets, so the audio streams
          // reported come from the last such manifest.
          ai.audioStreams = new ArrayList<>();
          for (DashManifest.AdaptationSet adaptationSet : period.adaptationSets) {
            if (adaptationSet.mimeType != null && adaptationSet.mimeType.contains("mp4") && adaptationSet.representations != null && adaptationSet.representations.size() == 1) {
              DashManifest.Representation representation = adaptationSet.representations.get(0);
              // A null or empty contentType becomes "x", which matches neither case and is
              // ignored.
              switch (StringUtil.defaultIfEmpty(adaptationSet.contentType, "x")) {
                case "audio":
                  if (representation.codecs != null && representation.codecs.startsWith("mp4a")) {
                    // Would expect to see only one.
                    audioCodec = Codec.AAC_ID;
                    AssetAudioStream aStream = new AssetAudioStream();
                    // Unlabelled audio sets are numbered by position, e.g. the second becomes
                    // "audio2".
                    aStream.label = StringUtil.defaultIfEmpty(adaptationSet.label, "audio" + (ai.audioStreams.size() + 1));
                    ai.audioStreams.add(aStream);
                  }
                  break;
                case "video":
                  if (// Chose the first stream for encoding info.
                  videoCodec == 0
                  && representation.codecs != null && representation.codecs.startsWith("avc")) {
                    videoCodec = Codec.H264_ID;
                    if (frameWidth == 0 && adaptationSet.maxWidth != null) {
                      frameWidth = adaptationSet.maxWidth;
                    }
                    if (frameHeight == 0 && adaptationSet.maxHeight != null) {
                      frameHeight = adaptationSet.maxHeight;
                    }
                  }
                  // Note even if we matched, we still check the label.
                  updateAssetVideoStream(streamNumber, videoStream -> videoStream.label = adaptationSet.label);
                  break;
              }
            }

          }
        }
      }
    }
  }

  /**
   * Any failure, including Errors, is logged and gives null, which parseManifestContent treats as
   * nothing to read.
   */
  private DashManifest.MediaPresentationDescription readManifest(ExclusiveFileStoreFile manifestFile) {
    try (InputStream is = manifestFile.read(); Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
      return DashUtil.parseDashManifest(reader);
    } catch (Throwable e) {
      LOG.error(e, "Failed to deserialize manifest %s", manifestFile);
    }
    return null;
  }

  /**
   * Also marks the stream as having a VTT track, creating it if needed.
   */
  private void foundVttForStream(int streamNumber) {
    // Add stream preemptively. It is no longer treated as VTT only once its manifest is found.
    if (!streamByNumber.containsKey(streamNumber)) {
      vttOnlyStreams.add(streamNumber);
    }
    updateAssetVideoStream(streamNumber, asv -> asv.hasVttTrack = true);
  }

  /**
   * Only the top-level "Intervals" member is used and all others are skipped. setIntervals runs
   * only after the whole array parses, so a bad file leaves that stream without intervals.
   */
  private void parseJsonSync(ExclusiveFileStoreFile file, String name, int stream, WatchguardEventTiming timing) {
    try (InputStream is = file.read(); Reader r = new InputStreamReader(is, StandardCharsets.UTF_8); JsonReader jr = new JsonReader(r)) {
      jr.beginObject();
      while (jr.hasNext()) {
        JsonToken next = jr.peek();
        if (next != JsonToken.NAME) {
          continue;
        }
        String field = jr.nextName();
        if (StringUtil.areEqual("Intervals", field)) {
          timing.setIntervals(stream, parseSyncIntervals(jr));
        }
        else {
          jr.skipValue();
        }
      }
    } catch (Throwable t) {
      LOG.error(t, "%s failed to parse JSON sync file", name);
    }
  }

  /**
   * Intervals must each have start before stop and come in ascending order without overlap;
   * touching is allowed. For example 10:00–10:05 then 10:05–10:07 passes, while 10:00–10:05 then
   * 10:04–10:06 throws.
   */
  private static List<ImmutablePair<Instant, Instant>> parseSyncIntervals(JsonReader jr) throws IOException {
    ArrayList<ImmutablePair<Instant, Instant>> pairs = new ArrayList<>();
    Gson gson = MetadataGsonBuilder.getWgMetadataGson();
    Instant currentEnd = null;
    jr.beginArray();
    // A non-object element ends the loop, and endArray then throws unless that element was the
    // last.
    while (jr.hasNext() && jr.peek() == JsonToken.BEGIN_OBJECT) {
      WatchguardEventSyncInterval interval = gson.fromJson(jr, WatchguardEventSyncInterval.class);
      if (interval.start == null || interval.stop == null || !interval.start.isBefore(interval.stop)) {
        throw new IllegalArgumentException("Invalid interval: " + interval);
      }
      if (currentEnd != null && currentEnd.isAfter(interval.start)) {
        throw new IllegalArgumentException("Intervals out of order: currentEnd=" + currentEnd + ", nextStart=" + interval);
      }
      currentEnd = interval.stop;
      pairs.add(ImmutablePair.of(interval.start, interval.stop));
    }
    jr.endArray();
    return pairs;
  }

  private void updateAssetVideoStream(int streamNumber, Consumer<AssetVideoStream> updater) {
    // Creates an empty AssetVideoStream for an unseen stream number before applying the update.
    updater.accept(streamByNumber.computeIfAbsent(streamNumber, id -> new AssetVideoStream()));
  }

  /**
   * Parses the top level metadata file: start time, device type, operator and GPS/audit rows.
   */
  private void parseTopLevelMetadata(
  ExclusiveFileStoreFile metadataFile,
  WatchguardEventMetadataBuilder metadataBuilder,
  GpsFixProcessor gpsProcessor,
  AuditProcessor auditProcessor
  ) {
    // Collects GPS and audit data row by row; its results are committed only after the last row.
    WGMetadataLogFile wgMetadataLogFile = new WGMetadataLogFile(gpsProcessor, auditProcessor);
    try (InputStream is = metadataFile.read();
    Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
    JsonReader jr = new JsonReader(reader);) {
      jr.beginArray();
      while (jr.hasNext() && jr.peek() == JsonToken.BEGIN_OBJECT) {
        // The per-row try means a malformed row is logged and skipped, while the rest of the file
        // is still read.
        try {
          WatchguardEventMetadata.MetadataRow row = MetadataGsonBuilder.getWgMetadataGson().fromJson(jr, WatchguardEventMetadata.MetadataRow.class);
          // Rows without a time are ignored completely, including any device or officer
          // information they carry.
          if (row != null && row.time != null) {
            // Record start time is time of first entry.
            if (startTime == null) {
              startTime = row.time;
            }
            // Device information (which sets M500 vs V700).
            if (row.devInfo != null && row.devInfo.product != null) {
              // V300 and VG700 both map to V700; devinfo without a product leaves the device type
              // as it was.
              switch (row.devInfo.product) {
                case V300:
                case VG700:
                  ai.deviceType = AuditDeviceType.V700;
                  break;
                case M500:
                  ai.deviceType = AuditDeviceType.M500;
                  break;
                case Merlin:
                  ai.deviceType = AuditDeviceType.M500E;
                  break;
                case MJAY:
                  ai.deviceType = AuditDeviceType.SVX;
                  break;
                default:
                  // Fallback.
                  ai.deviceType = AuditDeviceType.UNKNOWN;
                  break;
              }
            }
            // Operator information comes from the checkpoint config.
            if (// Set operator.
            row.checkpoint != null && row.checkpoint.config != null && row.checkpoint.config.officer != null) {
              // Later checkpoint rows replace earlier officers, so the last one wins.
              metadataBuilder.useOperator(row.checkpoint.config.officer);
            }
            // Handle GPS/audit stuff.
            wgMetadataLogFile.processJson(row);
          }
        } catch (Exception e) {
          LOG.error(e, "Row could not be processed");
        }
      }
      // Default the device type if none was found.
      if (ai.deviceType == null) {
        ai.deviceType = AuditDeviceType.UNKNOWN;
      }
      // Commit the changes off GPS processor.
      if (gpsProcessor != null) {
        // completeBatch and flush run once after all rows; an outer failure skips both.
        gpsProcessor.completeBatch();
      }
      wgMetadataLogFile.flush();
    } catch (Throwable e) {
      LOG.error(e, "Failed to deserialize metadata file %s", metadataFile);
    }
  }

  /**
   * Only the exact name "EventCategory" is remapped; tagName must not be null.
   */
  private static String getCustomFieldIdentifier(String tagName, String eventCategoryInternalIdentifier) {
    if (tagName.equals("EventCategory")) {
      return eventCategoryInternalIdentifier;
    }
    return tagName;
  }

}
