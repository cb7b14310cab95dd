/*
 * Static JPA metamodel for AssetFile, used to build type-checked criteria queries; the persistence
 * provider fills the volatile attribute fields at startup, and the string constants give the same
 * attribute names for code that refers to them by text.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AssetFile.class)
public abstract class AssetFile_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<AssetFile, Long> size;
	public static volatile SingularAttribute<AssetFile, Boolean> contentOkay;
	public static volatile SingularAttribute<AssetFile, String> name;
	public static volatile ListAttribute<AssetFile, FileDigest> digests;
	public static volatile SingularAttribute<AssetFile, VideoFile> videoFile;
	public static volatile EntityType<AssetFile> class_;
	public static final String SIZE = "size";
	public static final String CONTENT_OKAY = "contentOkay";
	public static final String NAME = "name";
	public static final String DIGESTS = "digests";
	public static final String VIDEO_FILE = "videoFile";
}
