/*
 * Static JPA metamodel for the embeddable timestamp: the provider fills the volatile attribute
 * fields at startup for type-safe criteria queries, and the string constants give the same
 * property names for string-based paths.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(VideoFileTrustedTimestamp.class)
public class VideoFileTrustedTimestamp_ {
    public static volatile SingularAttribute<VideoFileTrustedTimestamp, byte[]> trustedTimestampRequest;
    public static volatile SingularAttribute<VideoFileTrustedTimestamp, byte[]> trustedTimestampResponse;
    public static volatile SingularAttribute<VideoFileTrustedTimestamp, VideoFileTrustedTimestamp.WhenCreated> whenCreated;
    public static volatile EmbeddableType<VideoFileTrustedTimestamp> class_;

    /**
     * These names must match the getter/setter property names, and they can be used before the
     * metamodel is filled.
     */
    public static final String TRUSTED_TIMESTAMP_REQUEST = "trustedTimestampRequest";
    public static final String TRUSTED_TIMESTAMP_RESPONSE = "trustedTimestampResponse";
    public static final String WHEN_CREATED = "whenCreated";
}
