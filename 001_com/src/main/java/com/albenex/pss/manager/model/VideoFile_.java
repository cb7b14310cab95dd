/*
 * Static JPA metamodel for the video file entity. The persistence provider fills each volatile
 * attribute field when the persistence unit starts, and criteria queries use them as type-checked
 * paths, joins and map keys. The string constants give the same property names as compile-time
 * values for string paths or annotations. Attributes declared in the replicatable entity
 * superclass come from the metamodel class this one extends.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Ternary;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

/**
 * Abstract because it is never instantiated; every member is static.
 */
@StaticMetamodel(VideoFile.class)
public abstract class VideoFile_ extends SerializableReplicatableHibernateEntity_ {
    /**
     * List attribute, so criteria code joins it with joinList and gets a ListJoin over the clips.
     */
    public static volatile ListAttribute<VideoFile, IncidentVideoClip> clips;
    /**
     * Single-valued attribute of type AuditLocation; paths through it reach that type's own
     * attributes.
     */
    public static volatile SingularAttribute<VideoFile, AuditLocation> downloadLocation;
    public static volatile SingularAttribute<VideoFile, FileSpace> fileSpace;
    /**
     * Ternary-typed, so a query filters on one of its values rather than on a boolean true or
     * false.
     */
    public static volatile SingularAttribute<VideoFile, Ternary> hasFrameLoss;
    public static volatile SingularAttribute<VideoFile, PssUserOrGroup> operator;
    public static volatile SingularAttribute<VideoFile, Integer> ticksPerFrame;
    public static volatile SingularAttribute<VideoFile, VideoDar> dar;
    /**
     * Held as a single Byte, so a query compares the whole value rather than individual flags.
     */
    public static volatile SingularAttribute<VideoFile, Byte> burnFlags;
    /**
     * Date-typed like the other timestamp attributes, so range predicates such as greaterThan or
     * between work on it directly.
     */
    public static volatile SingularAttribute<VideoFile, Date> deletionRequestTimeStamp;
    public static volatile SingularAttribute<VideoFile, Integer> index;
    public static volatile SingularAttribute<VideoFile, Date> deletionTimeStamp;
    public static volatile SingularAttribute<VideoFile, Integer> audioCodec;
    public static volatile SingularAttribute<VideoFile, Date> editTimeStamp;
    public static volatile SingularAttribute<VideoFile, Integer> input;
    public static volatile SingularAttribute<VideoFile, Integer> frameWidth;
    public static volatile SingularAttribute<VideoFile, String> folder;
    public static volatile SingularAttribute<VideoFile, String> bookmarkConfig;
    public static volatile SingularAttribute<VideoFile, Long> size;
    public static volatile SingularAttribute<VideoFile, Long> prerecordTransition;
    public static volatile SingularAttribute<VideoFile, String> name;
    /**
     * Set attribute, joined with joinSet, unlike the list attributes clips and digests.
     */
    public static volatile SetAttribute<VideoFile, AssetFile> files;
    public static volatile SingularAttribute<VideoFile, Boolean> preRecording;
    public static volatile SingularAttribute<VideoFile, Ternary> hasAcceptableAudio;
    public static volatile SingularAttribute<VideoFile, Device> device;
    /**
     * Typed by SignatureVerificationResultType, so predicates compare against values of that type.
     */
    public static volatile SingularAttribute<VideoFile, SignatureVerificationResultType> signatureVerifyResult;
    public static volatile SingularAttribute<VideoFile, String> originalNameIfDifferentToName;
    public static volatile SingularAttribute<VideoFile, Date> downloadTimeStamp;
    public static volatile SingularAttribute<VideoFile, Boolean> endOfRecording;
    public static volatile SingularAttribute<VideoFile, Long> duration;
    /**
     * Map attribute keyed by user or group: a joinMap gives key() for the PssUserOrGroup and
     * value() for its ShareDetails, so a query can find the files shared with a given user or
     * group.
     */
    public static volatile MapAttribute<VideoFile, PssUserOrGroup, ShareDetails> shares;
    public static volatile SingularAttribute<VideoFile, SimpleTransformMatrix> transform;
    public static volatile SingularAttribute<VideoFile, Date> recordingStartTimeStamp;
    public static volatile SingularAttribute<VideoFile, Date> startTimeStamp;
    public static volatile SingularAttribute<VideoFile, Date> endTimeStamp;
    /**
     * Ordered collection of FileDigest values, joined with joinList like clips.
     */
    public static volatile ListAttribute<VideoFile, FileDigest> digests;
    /**
     * Entity type handle set by the provider; it stays null until the metamodel is filled.
     */
    public static volatile EntityType<VideoFile> class_;
    /**
     * UUID-typed, compared by equality in predicates, like mediaUuid below.
     */
    public static volatile SingularAttribute<VideoFile, UUID> recordingIdentifier;
    public static volatile SingularAttribute<VideoFile, UUID> mediaUuid;
    public static volatile SingularAttribute<VideoFile, Boolean> multiFile;
    public static volatile SingularAttribute<VideoFile, String> assetInfo;
    public static volatile SingularAttribute<VideoFile, Integer> videoCodec;
    public static volatile SingularAttribute<VideoFile, Integer> frameHeight;
    public static volatile SingularAttribute<VideoFile, Integer> prerecordSecs;
    /**
     * owner and operator both point to PssUserOrGroup, so a query that needs both joins the same
     * type twice under separate aliases.
     */
    public static volatile SingularAttribute<VideoFile, PssUserOrGroup> owner;
    public static volatile SingularAttribute<VideoFile, Boolean> contentOkay;
    public static volatile SingularAttribute<VideoFile, String> preparationConfig;
    public static volatile SingularAttribute<VideoFile, Date> lastOwnerChangeTime;
    public static volatile SingularAttribute<VideoFile, String> urn;
    /**
     * Joins to the Basestation entity under the property name site.
     */
    public static volatile SingularAttribute<VideoFile, Basestation> site;
    public static volatile SingularAttribute<VideoFile, Boolean> contentLocal;
    public static volatile SingularAttribute<VideoFile, Boolean> restricted;
    /**
     * Map attribute from CustomField to Variant: joinMap exposes key() for the field and value()
     * for its stored value, so a query can filter files by a custom property.
     */
    public static volatile MapAttribute<VideoFile, CustomField, Variant> properties;

    /**
     * Each constant must equal the property name it stands for; since they are compile-time
     * constants, they also work in annotations and in string-built query paths.
     */
    public static final String CLIPS = "clips";
    public static final String DOWNLOAD_LOCATION = "downloadLocation";
    public static final String FILE_SPACE = "fileSpace";
    public static final String HAS_FRAME_LOSS = "hasFrameLoss";
    public static final String OPERATOR = "operator";
    public static final String TICKS_PER_FRAME = "ticksPerFrame";
    public static final String DAR = "dar";
    public static final String BURN_FLAGS = "burnFlags";
    public static final String DELETION_REQUEST_TIME_STAMP = "deletionRequestTimeStamp";
    public static final String INDEX = "index";
    public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
    public static final String AUDIO_CODEC = "audioCodec";
    public static final String EDIT_TIME_STAMP = "editTimeStamp";
    public static final String INPUT = "input";
    public static final String FRAME_WIDTH = "frameWidth";
    public static final String FOLDER = "folder";
    public static final String BOOKMARK_CONFIG = "bookmarkConfig";
    public static final String SIZE = "size";
    public static final String PRERECORD_TRANSITION = "prerecordTransition";
    public static final String NAME = "name";
    public static final String FILES = "files";
    public static final String PRE_RECORDING = "preRecording";
    /**
     * Among these constants, routineRecording sits between preRecording and hasAcceptableAudio;
     * each constant is a plain string, so changing one has no effect on the attribute fields
     * above.
     */
    public static final String ROUTINE_RECORDING = "routineRecording";
    public static final String HAS_ACCEPTABLE_AUDIO = "hasAcceptableAudio";
    public static final String DEVICE = "device";
    public static final String SIGNATURE_VERIFY_RESULT = "signatureVerifyResult";
    public static final String ORIGINAL_NAME_IF_DIFFERENT_TO_NAME = "originalNameIfDifferentToName";
    public static final String DOWNLOAD_TIME_STAMP = "downloadTimeStamp";
    public static final String END_OF_RECORDING = "endOfRecording";
    public static final String DURATION = "duration";
    public static final String SHARES = "shares";
    public static final String TRANSFORM = "transform";
    public static final String RECORDING_START_TIME_STAMP = "recordingStartTimeStamp";
    public static final String START_TIME_STAMP = "startTimeStamp";
    public static final String END_TIME_STAMP = "endTimeStamp";
    public static final String DIGESTS = "digests";
    public static final String RECORDING_IDENTIFIER = "recordingIdentifier";
    public static final String MULTI_FILE = "multiFile";
    public static final String ASSET_INFO = "assetInfo";
    public static final String VIDEO_CODEC = "videoCodec";
    public static final String FRAME_HEIGHT = "frameHeight";
    public static final String PRERECORD_SECS = "prerecordSecs";
    public static final String OWNER = "owner";
    public static final String CONTENT_OKAY = "contentOkay";
    public static final String PREPARATION_CONFIG = "preparationConfig";
    public static final String LAST_OWNER_CHANGE_TIME = "lastOwnerChangeTime";
    public static final String URN = "urn";
    public static final String SITE = "site";
    public static final String CONTENT_LOCAL = "contentLocal";
    public static final String RESTRICTED = "restricted";
    /**
     * Last constant; the volatile fields above are filled by the provider, while these are fixed
     * at compile time.
     */
    public static final String PROPERTIES = "properties";
}
