/*
 * JPA static metamodel for FileContainer. The persistence provider fills the volatile attribute
 * fields and class_ when it starts, so Criteria queries can name FileContainer attributes with
 * their types checked, and the String constants give the same attribute names as text.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(FileContainer.class)
public abstract class FileContainer_ extends SerializableHibernateEntity_ {
	
	/**
	 * Null until the provider initialises the metamodel; volatile makes that write visible to
	 * every thread.
	 */
	public static volatile SingularAttribute<FileContainer, String>            bucketName;
	public static volatile SingularAttribute<FileContainer, String>            endpoint;
	public static volatile SingularAttribute<FileContainer, String>            name;
	public static volatile SingularAttribute<FileContainer, Boolean>           https;
	public static volatile SingularAttribute<FileContainer, String>            secret;
	public static volatile SingularAttribute<FileContainer, FileContainer.FileContainerType> type;
	public static volatile SingularAttribute<FileContainer, Date>              deletionTimeStamp;
	/**
	 * Entity type of FileContainer itself, set by the provider like the attributes.
	 */
	public static volatile EntityType<FileContainer>                           class_;
	public static volatile SingularAttribute<FileContainer, String>            key;
	public static volatile SingularAttribute<FileContainer, String>            properties;
	public static volatile SingularAttribute<FileContainer, FileContainer.ObjectStorageChecksumType>          checksumType;
	
	/**
	 * Each constant must equal the property name derived from the matching FileContainer getter,
	 * so renaming a property means updating both the attribute field and its constant.
	 */
	public static final String BUCKET_NAME         = "bucketName";
	public static final String ENDPOINT            = "endpoint";
	public static final String NAME                = "name";
	public static final String HTTPS               = "https";
	public static final String SECRET              = "secret";
	public static final String TYPE                = "type";
	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
	/**
	 * The property name, not the auth_key column name.
	 */
	public static final String KEY                 = "key";
	public static final String PROPERTIES          = "properties";
	public static final String CHECKSUM_TYPE       = "checksumType";
	
}
