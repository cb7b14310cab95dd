/*
 * Static JPA metamodel for IncidentVideoClip, giving typed attribute handles and their string
 * names for criteria queries on clips. It declares only the clip's own attributes, on top of those
 * inherited from the serializable entity metamodel base. The persistence provider fills the
 * volatile attribute fields when the persistence unit starts, so they are null before then. The
 * string constants are compile-time values and can be used at any time.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

/**
 * This subclass extends the metamodel for {@link com.albenex.pss.manager.model.IncidentVideoClip}.
 */
@StaticMetamodel(IncidentVideoClip.class)
public abstract class IncidentVideoClip_ extends SerializableHibernateEntity_
{

    public static volatile SingularAttribute<IncidentVideoClip, String> notes;

    public static volatile SingularAttribute<IncidentVideoClip, String> annotationConfig;

    public static volatile SingularAttribute<IncidentVideoClip, Date> editTimeStamp;

    /**
     * A list attribute, so a criteria join on it reaches each VideoFile of a clip rather than a
     * single value.
     */
    public static volatile ListAttribute<IncidentVideoClip, VideoFile> videoFiles;

    public static volatile SingularAttribute<IncidentVideoClip, Date> startTimeStamp;

    public static volatile SingularAttribute<IncidentVideoClip, Date> recordingStartTimeStamp;

    public static volatile SingularAttribute<IncidentVideoClip, String> bookmarkConfig;

    public static volatile SingularAttribute<IncidentVideoClip, Date> endTimeStamp;

    public static volatile SingularAttribute<IncidentVideoClip, Integer> audioStreamIndex;

    public static volatile SingularAttribute<IncidentVideoClip, Date> creationTimeStamp;

    /**
     * Handle for the clip entity type itself, as opposed to one of its attributes.
     */
    public static volatile EntityType<IncidentVideoClip> class_;

    public static volatile SingularAttribute<IncidentVideoClip, Device> device;

    public static volatile SingularAttribute<IncidentVideoClip, UUID> recordingIdentifier;

    public static volatile SingularAttribute<IncidentVideoClip, Integer> videoStreamIndex;

    public static volatile SingularAttribute<IncidentVideoClip, TrackedExportStatus> exportStatus;


    /**
     * Each constant must spell its attribute's name exactly, since string-based lookups and the
     * typed handles above refer to the same property.
     */
    public static final String NOTES = "notes";

    public static final String ANNOTATION_CONFIG = "annotationConfig";

    public static final String EDIT_TIME_STAMP = "editTimeStamp";

    public static final String VIDEO_FILES = "videoFiles";

    public static final String START_TIME_STAMP = "startTimeStamp";

    public static final String RECORDING_START_TIME_STAMP = "recordingStartTimeStamp";

    public static final String BOOKMARK_CONFIG = "bookmarkConfig";

    public static final String END_TIME_STAMP = "endTimeStamp";

    public static final String AUDIO_STREAM_INDEX = "audioStreamIndex";

    public static final String CREATION_TIME_STAMP = "creationTimeStamp";

    public static final String DEVICE = "device";

    public static final String RECORDING_IDENTIFIER = "recordingIdentifier";

    public static final String VIDEO_STREAM_INDEX = "videoStreamIndex";

    public static final String EXPORT_STATUS = "exportStatus";

}
