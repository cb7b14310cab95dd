/*
 * Captures a video file's details as metadata: the constructor copies them from a VideoFile and
 * turns related objects into metadata through a MetadataBuilder, and callers read them back
 * through getters. Many values exist in two forms: current fields that the constructor sets, and
 * legacy fields that it never sets. Several getters reconcile the two. Some prefer the legacy
 * value: the site comes from a file space, and the ticks per frame and aspect ratio come from a
 * video standard. Others derive a value when the current one is missing: owner, download location,
 * recording UUID and burn flags. Several null collections and enums read back as empty or default
 * values.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditLocationType;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoStd;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Ternary;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Metadata related to a video file.
 *
 */
public class VideoFileMetadata
{
      private DeviceOperatorMetadata operator;
      private DeviceOperatorMetadata owner;
      private DeviceMetadata device;
      private BasestationMetadata site;
      /**
       * Which location view this video was downloaded through.
      */
      private AuditLocationMetadata downloadLocation; 
      private String name;
      private String originalName;
      private String filename;
      private String urn;
      private Date recordingStartTimeStamp;
      private Date startTimeStamp;
      private Date endTimeStamp;
      private Boolean burnDateTime;
      private Boolean burnFrameCount;
      private Boolean burnSerial;
      /**
       * A bit set copied from the VideoFile; getBurnFlags also merges in the three legacy booleans
       * above.
       */
      private byte burnFlags;
      private boolean preRecording;
      private boolean routineRecording;
      /**
       * getRecordingEndTimeStamp divides this by 90 to get milliseconds, so 90000 is one second.
       */
      private long duration;
      private Boolean endOfRecording;
      private Date deletionTimeStamp;
      private Date deletionRequestTimeStamp;
      /**
       * These four numeric identifiers are read only by getRecordingUuid, as a fallback when
       * recordingUuid is null; the constructor never assigns them.
       */
      private int basestationIdentifier;
      private int recorderIdentifier;
      private int fieldTripIdentifier;
      private int recordingIdentifier;
      private UUID recordingUuid;
      private int index;
      private Date downloadTimeStamp;
      private Date editTimeStamp;
      private int input;
      private int frameWidth;
      private int frameHeight;
      private int ticksPerFrame;
      /**
       * The packed form of a VideoDar, written with toPacked and read back with
       * VideoDar.fromPacked in getDar.
       */
      private int dar;
      private SimpleTransformMatrix transform;
      private int videoCodec;
      private int audioCodec;
      private Ternary hasFrameLoss;
      private Ternary hasAcceptableAudio;
      private String bookmarkConfig;
      private int prerecordSecs;
      private long prerecordTransition;
      private Boolean contentOkay;
      /**
       * The keys come from refBuilder, so they are CustomFieldMetadata objects rather than the
       * video's CustomField entities.
       */
      private Map<CustomFieldMetadata, Variant> customFieldsMap;
      private List<FileDigestMetadata> digests;
      private Date lastOwnerChangeTime;
      private SignatureVerificationResultType signatureVerifyResult;
      private boolean multiFile;
      private String assetInfo;
      private List<String> sourceVideoFileUrns;
      private List<VideoFileTrustedTimestampMetadata> trustedTimestamps;
      private AttachedFilesMetadata attachedFilesMetadata;

      /* Legacy fields, only read as fallbacks by the getters. */
      private DockControllerMetadata downloadDockController;
      /**
       * A legacy video standard code. When it is positive and VideoStd recognizes it, it overrides
       * ticksPerFrame and dar in their getters.
       */
      private Integer videoStd;
      private String attachedFootageFile;

      /**
       * When present, getSite returns this object's basestation instead of site.
       */
      @Deprecated
      private FileSpaceMetadata fileSpace;

      private UUID mediaUuid;
      
      protected VideoFileMetadata(){}

      /**
       * Reads each property once from the video. video.getDar() must not be null, because toPacked
       * is called on it directly.
       */
      public VideoFileMetadata(VideoFile video, MetadataBuilder refBuilder)
      {
          operator = refBuilder.getDeviceOperatorMetadata( video.getOperator() );
          owner = refBuilder.getDeviceOperatorMetadata( video.getOwner() );
          device = refBuilder.getDeviceMetadata( video.getDevice() );
          if(video.getSite() != null)
            site = refBuilder.getBasestationMetadata( video.getSite() );
          else {
            // A video with no site is tied to Basestation.LOCAL rather than left without a site.
            site = refBuilder.getBasestationMetadata( Basestation.LOCAL );  
          }
          downloadLocation = refBuilder.getAuditLocationMetadata( video.getDownloadLocation() );
          name = video.getName();
          originalName = video.getOriginalNameIfDifferentToName();
          // Both name and filename take video.getName(); originalName holds a value only when the
          // original name differs from the name.
          filename = video.getName();
          urn = video.getUrn();
          recordingStartTimeStamp = video.getRecordingStartTimeStamp();
          startTimeStamp = video.getStartTimeStamp();
          endTimeStamp = video.getEndTimeStamp();
          // burnDateTime, burnFrameCount and burnSerial are not set; burnFlags is used instead.
          burnFlags = video.getBurnFlags();
          preRecording = video.isPreRecording();
          routineRecording = video.isRoutineRecording();
          duration = video.getDuration();
          endOfRecording = video.isEndOfRecording();
          deletionTimeStamp = video.getDeletionTimeStamp();
          deletionRequestTimeStamp = video.getDeletionRequestTimeStamp();
          // The separate recording identifiers are not set; recordingUuid is used instead.
          recordingUuid = video.getRecordingIdentifier();
          index = video.getIndex();
          downloadTimeStamp = video.getDownloadTimeStamp();
          editTimeStamp = video.getEditTimeStamp();
          // videoStd is not set.
          input = video.getInput();
          ticksPerFrame = video.getTicksPerFrame();
          // Stored as a packed int; see the dar field.
          dar = video.getDar().toPacked();
          frameWidth = video.getFrameWidth();
          frameHeight = video.getFrameHeight();
          transform = video.getTransform();
          videoCodec = video.getVideoCodec();
          audioCodec = video.getAudioCodec();
          hasFrameLoss = video.getHasFrameLoss();
          hasAcceptableAudio = video.getHasAcceptableAudio();
          bookmarkConfig = video.getBookmarkConfig();
          prerecordSecs = video.getPrerecordSecs();
          prerecordTransition = video.getPrerecordTransition();
          contentOkay = video.isContentOkay();
          customFieldsMap = convertCustomFieldsToMetadata(video.getProperties(), refBuilder);
          // A null digest list stays null here, and getDigests turns it into an empty list when
          // read.
          digests = video.getDigests() == null ? null : video.getDigests().stream().map( FileDigestMetadata::new ).collect( Collectors.toList() );
          lastOwnerChangeTime = video.getLastOwnerChangeTime();
          signatureVerifyResult = video.getSignatureVerifyResult();
          multiFile = video.isMultiFile();
          assetInfo = video.getAssetInfo();
          // Only the URNs of the source videos are kept. Stream.toList gives an unmodifiable list,
          // and a null source list stays null.
          sourceVideoFileUrns = video.getSourceVideoFiles() == null ? null : video.getSourceVideoFiles().stream().map( vf -> vf.getUrn() ).toList();
          mediaUuid = video.getMediaUuid();
          // Each trusted timestamp is wrapped through the package-private constructor. A null list
          // stays null, and getTrustedTimestamps returns it unchanged.
          trustedTimestamps = video.getTrustedTimestamps() == null ? null : video.getTrustedTimestamps().stream().map( VideoFileTrustedTimestampMetadata::new ).collect( Collectors.toList() );
      }

      /**
       * Collectors.toMap throws IllegalStateException when two custom fields map to equal metadata
       * keys, and NullPointerException on a null Variant value, so the properties map must contain
       * neither.
       */
      private  Map<CustomFieldMetadata, Variant> convertCustomFieldsToMetadata( Map<CustomField, Variant> customFields, MetadataBuilder refBuilder ) {
          return customFields.entrySet().stream().collect( Collectors.toMap( e -> refBuilder.getCustomFieldMetadata( e.getKey() ),
                  Map.Entry::getValue ) );
      }

      public DeviceOperatorMetadata getOperator(){
          return operator;
      }

      public DeviceOperatorMetadata getOwner(){
          // Fall back to the operator when no owner is set.
          return owner != null ? owner : operator;
      }
      
      public DeviceMetadata getDevice(){
          return device;
      }

      public BasestationMetadata getSite(){

          if ((this.fileSpace != null)) {
            // Legacy metadata carrying a file space takes its site from the file space.
            return this.fileSpace.getBasestation();
          }

          return this.site;
      }

      public AuditLocationMetadata getDownloadLocation() {
          // Without a download location, build a Dock Controller location from the site and the
          // download dock controller, if any.
          if( (downloadLocation == null) && (deletionTimeStamp==null) && getSite() != null){
               // Both stay null when there is no legacy dock controller, giving a location that
               // carries only the site and the type.
               String dcDid=null;
               String dcName=null;

               if( downloadDockController != null ){
                  dcDid = downloadDockController.getDid();
                  dcName = downloadDockController.getShortId();
               }

               // A new object is built on every call, so repeated calls return distinct but
               // equivalent locations.
               return new AuditLocationMetadata( getSite(), AuditLocationType.DockController, dcDid, dcName );
          }
          else {
             // Reached when a location is stored, when the video has a deletion time, or when
             // there is no site; in the last two cases, if nothing is stored, the result is null.
             return downloadLocation;
          }
      }

      public String getName() {
        return name;
      }

      public String getOriginalName()
      {
            return originalName;
      }

      public String getFilename() {
        return filename;
      }

      public Date getRecordingStartTimeStamp() {
        return recordingStartTimeStamp;
      }

      public Date getStartTimeStamp() {
        return startTimeStamp;
      }

      public Date getEndTimeStamp() {
            return endTimeStamp;
      }
      
      /**
       * Example: a start of 10:00:00.000 and a duration of 900000 ticks give 900000 / 90 = 10000
       * ms, so 10:00:10.000 before sanitising. Integer division drops partial milliseconds, so 89
       * extra ticks add nothing. With a zero duration or no start time, endTimeStamp is returned
       * unchanged and may be null.
       */
      public Date getRecordingEndTimeStamp() {
            if( duration != 0 && startTimeStamp != null ) { // Duration is in 90 kHz ticks
                  final Date end = new Date( startTimeStamp.getTime() + (duration / 90 ) );

                  return sanitiseRecordingEndTime( end );
            }
            // No duration, then return the end time:
            return endTimeStamp;
      }

      /**
       * When DateUtil.isAfter(end, endTimeStamp) holds and end minus endTimeStamp is at most 1000
       * ms, endTimeStamp is returned instead. With endTimeStamp 10:00:10.000, a computed
       * 10:00:10.600 snaps back to it, while 10:00:11.200 (1200 ms over) is kept.
       */
      private Date sanitiseRecordingEndTime( Date end ) {

          // If after endTimeStamp and within 1 s delta, use endTimeStamp:
          if( endTimeStamp != null ) {
              if( DateUtil.isAfter( end, endTimeStamp ) && ( end.getTime() - endTimeStamp.getTime() ) <= 1000 )
                  return endTimeStamp;
          }
          return end;
      }
      
      /**
       * Any legacy boolean that is true ORs in 0x1 | 0x4, which is 0x5. For example, a stored 0x2
       * with burnSerial true gives 0x7. Only the local copy changes; the field itself does not.
       */
      public byte getBurnFlags() {
          byte burnFlags = this.burnFlags;
          if( (burnFrameCount != null && burnFrameCount) || (burnSerial != null && burnSerial ) || (burnDateTime != null && burnDateTime) ) {
              burnFlags |= 0x1 | 0x4;
          }
          return burnFlags;
      }
      /**
       * Reads only the legacy Boolean, with null counting as false; burnFlags is not consulted.
       */
      public boolean getBurnFrameCount() {
          return burnFrameCount != null && burnFrameCount;
      }
      
      public boolean getBurnSerial() {
          return burnSerial != null && burnSerial;
      }

      public boolean isPreRecording() {
          return preRecording;
      }

      public boolean isRoutineRecording() {
            return routineRecording;
      }

      public long getDuration() {
            return duration;
      }

      public Boolean isEndOfRecording() {
            return endOfRecording;
      }

      public Date getDeletionTimeStamp() {
        return deletionTimeStamp;
      }

      public Date getDeletionRequestTimeStamp() { return deletionRequestTimeStamp; }

      /**
       * Prefers the stored UUID. Otherwise it derives one from the four legacy numeric identifiers
       * through VideoFile.createRecordingUuidFromIds.
       */
      public UUID getRecordingUuid() {
         if( recordingUuid != null )
            return recordingUuid;

         return VideoFile.createRecordingUuidFromIds( basestationIdentifier, recorderIdentifier, fieldTripIdentifier, recordingIdentifier );
      }

      public int getIndex() {
        return index;
      }

      public Date getDownloadTimeStamp() { return downloadTimeStamp; }

      public Date getEditTimeStamp() {
            return editTimeStamp;
      }
      
      public int getInput() {
        return input;
      }

      /**
       * A positive videoStd that VideoStd.forInt recognizes wins over the stored ticksPerFrame. An
       * unknown code, for which forInt returns null, falls through to the stored value.
       */
      public int getTicksPerFrame() {
            if (videoStd != null && videoStd > 0) {
                  VideoStd std = VideoStd.forInt(videoStd);
                  if (std != null) {
                        return std.mpegTicksPerFrame;
                  }
            }
            return ticksPerFrame;
      }

      /**
       * Uses the same precedence as getTicksPerFrame: a recognized standard's width and height
       * build a new VideoDar; otherwise the packed int is unpacked.
       */
      public VideoDar getDar(){
            if (videoStd != null && videoStd > 0) {
                  VideoStd std = VideoStd.forInt(videoStd);
                  if (std != null) {
                        return VideoDar.from(std.dar.width, std.dar.height);
                  }
            }
            return VideoDar.fromPacked(dar);
      }

      public int getFrameWidth() {
        return frameWidth;
      }

      public int getFrameHeight() {
        return frameHeight;
      }

      /**
       * A null transform reads as SimpleTransformMatrix.IDENT.
       */
      public SimpleTransformMatrix getTransform(){
        return transform == null ? SimpleTransformMatrix.IDENT : transform;
      }

      public int getVideoCodec() {
        return videoCodec;
      }
      
      public int getAudioCodec() {
            return audioCodec;
      }

      public Ternary getHasFrameLoss() {
            return hasFrameLoss;
      }

      public Ternary getHasAcceptableAudio() {
            return hasAcceptableAudio;
      }

      public String getUrn() {
        return urn;
      }

      /**
       * A legacy attachedFootageFile is wrapped in a new AttachedFilesMetadata, with the other
       * four arguments null, only when no attachedFilesMetadata is stored. A new object is made on
       * each call.
       */
      public AttachedFilesMetadata getAttachedFootageMetadata() {
        if (attachedFilesMetadata == null && attachedFootageFile != null)
            return new AttachedFilesMetadata(attachedFootageFile, null, null, null, null);

        return attachedFilesMetadata;
      }

      /**
       * Once a non-null value is set, the getter ignores the legacy attachedFootageFile.
       */
      public void setAttachedFootageMetadata(AttachedFilesMetadata attachedFilesMetadata)
      {
            this.attachedFilesMetadata = attachedFilesMetadata;
      }

      public String getBookmarkConfig() {
        return bookmarkConfig;
      }

      public int getPrerecordSecs() {
        return prerecordSecs;
      }

      public long getPrerecordTransition() {
        return prerecordTransition;
      }

      /**
       * @return False if the file is known to contain errors when played back.
       */
      public boolean isContentOkay() {
            // A null value reads as true; only an explicit false returns false.
            return contentOkay == null || contentOkay;
      }

      public Map<CustomFieldMetadata, Variant> getCustomFieldsMap() {
            // A null map reads as an immutable empty map, so callers cannot add entries to the
            // returned value in that case.
            return customFieldsMap != null ? customFieldsMap : Collections.emptyMap();
      }

      public List<FileDigestMetadata> getDigests() {
            return digests != null ? digests : Collections.emptyList();
      }

      public Date getLastOwnerChangeTime() {
          return lastOwnerChangeTime;
      }

      public SignatureVerificationResultType getSignatureVerifyResult() {
            return signatureVerifyResult != null ? signatureVerifyResult : SignatureVerificationResultType.NOT_VERIFIED;
      }

      /**
       * Unlike getDigests, this returns null when the video had no trusted timestamp list.
       */
      public List<VideoFileTrustedTimestampMetadata> getTrustedTimestamps() {
          return trustedTimestamps;
      }

      public boolean isMultiFile() {
         return multiFile;
      }

      public String getAssetInfo() {
         return assetInfo;
      }

      /**
       * May be null; when the constructor built it, the list is unmodifiable.
       */
      public List<String> getSourceVideoUrns()
      {
            return sourceVideoFileUrns;
      }

      public UUID getMediaUuid() {
         return mediaUuid;
      }

      // SET METHODS, only for unit testing
      public void unitTest_setCustomFieldsMap( Map<CustomFieldMetadata, Variant> customFieldsMap ) {
          this.customFieldsMap = customFieldsMap;
      }

      public void unitTest_setName( String name ) {
          this.name = name;
      }

      public void unitTest_setDigests( List<FileDigestMetadata> digests ) {
         this.digests = digests;
      }

      /**
       * Stores a non-null Boolean, so isContentOkay then returns exactly this value.
       */
      public void unitTest_setContentOkay( boolean contentOkay ) {
          this.contentOkay = contentOkay;
      }

      public void unitTest_setMultifileFields( boolean multiFile, String assetInfo ) {
         this.multiFile = multiFile;
         this.assetInfo = assetInfo;
      }
}
