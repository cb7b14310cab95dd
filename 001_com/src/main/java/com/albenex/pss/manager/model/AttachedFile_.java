/*
 * Static JPA metamodel for AttachedFile, extending the metamodel of its replicatable base entity
 * so inherited attributes are reachable too. The persistence provider fills the volatile attribute
 * fields at startup for type-checked criteria queries, and the string constants carry the same
 * attribute names for code that refers to them as text, such as the identifier or the uploaded
 * flag.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(AttachedFile.class)
public abstract class AttachedFile_ extends SerializableReplicatableHibernateEntity_ {
	public static volatile SingularAttribute<AttachedFile, String> originalFileName;
	public static volatile SingularAttribute<AttachedFile, String> identifier;
	public static volatile SingularAttribute<AttachedFile, Long> size;
	public static volatile SingularAttribute<AttachedFile, AttachedFile.AttachmentType> attachmentType;
	public static volatile SingularAttribute<AttachedFile, Boolean> uploaded;
	public static volatile SingularAttribute<AttachedFile, FileSpace> fileSpace;
	public static volatile SingularAttribute<AttachedFile, Date> creationTimeStamp;
	public static volatile EntityType<AttachedFile> class_;
	public static final String ORIGINAL_FILE_NAME = "originalFileName";
	public static final String IDENTIFIER = "identifier";
	public static final String SIZE = "size";
	public static final String ATTACHMENT_TYPE = "attachmentType";
	public static final String UPLOADED = "uploaded";
	public static final String FILE_SPACE = "fileSpace";
	public static final String CREATION_TIME_STAMP = "creationTimeStamp";
}
