/*
 * JPA static metamodel for VideoEdgeNvrFile. The persistence provider fills the volatile attribute
 * fields at startup for type-safe criteria queries, and they stay null until then. The String
 * constants give the same attribute names for string-based queries.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(VideoEdgeNvrFile.class)
public abstract class VideoEdgeNvrFile_ extends HibernateEntity_ {

    public static volatile SingularAttribute<VideoEdgeNvrFile, Long> sequenceNumber;
    public static volatile SingularAttribute<VideoEdgeNvrFile, VideoFile> videoFile;
    public static volatile EntityType<VideoEdgeNvrFile> class_;
    public static volatile SingularAttribute<VideoEdgeNvrFile, Boolean> downloaded;
    public static volatile SingularAttribute<VideoEdgeNvrFile, VideoEdgeNvr> videoEdgeNvr;

    /**
     * These must match the entity's property names exactly, or queries using them will fail.
     */
    public static final String SEQUENCE_NUMBER = "sequenceNumber";
    public static final String VIDEO_FILE = "videoFile";
    public static final String DOWNLOADED = "downloaded";
    public static final String VIDEO_EDGE_NVR = "videoEdgeNvr";

}
