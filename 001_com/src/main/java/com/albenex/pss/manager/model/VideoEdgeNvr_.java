/*
 * JPA static metamodel for VideoEdgeNvr. The persistence provider fills the volatile attribute
 * fields at startup, and they stay null until then. The String constants name the same properties
 * for string-based criteria and queries.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(VideoEdgeNvr.class)
public abstract class VideoEdgeNvr_ extends HibernateEntity_ {

    public static volatile SingularAttribute<VideoEdgeNvr, String> nvrId;
    /**
     * Declared as Long because metamodel attributes use the boxed type of the entity's primitive
     * long properties.
     */
    public static volatile SingularAttribute<VideoEdgeNvr, Long> lastSequenceNumberUsed;
    public static volatile SingularAttribute<VideoEdgeNvr, Long> lastProcessedVideoVersion;
    public static volatile SingularAttribute<VideoEdgeNvr, Instant> lastConnected;
    public static volatile EntityType<VideoEdgeNvr> class_;

    public static final String NVR_ID = "nvrId";
    public static final String LAST_SEQUENCE_NUMBER_USED = "lastSequenceNumberUsed";
    public static final String LAST_PROCESSED_VIDEO_VERSION = "lastProcessedVideoVersion";
    public static final String LAST_CONNECTED = "lastConnected";

}
