/*
 * Persistent description of a storage back end: a standard file system, S3, Azure or GCP object
 * stores, or null, empty or grid containers, with the connection settings object stores use
 * (endpoint, https, bucket, key, secret, checksum type). Long strings map to CLOB columns.
 * getDescriptionPrefix labels a container for FileSpace.getPathDescription, and compareTo compares
 * every persisted field in turn, which FileSpace.update uses to decide whether a space's container
 * changed.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
public class FileContainer extends SerializableHibernateEntity implements Comparable<FileContainer> {
	
	private static final long serialVersionUID = 2545714494392811134L;
	
	private String name;
	private FileContainerType type;
	private String properties;
	private Date deletionTimeStamp;
	
	private String endpoint;
	private boolean https;
	private String bucketName;
	private String key;
	private String secret;
	private ObjectStorageChecksumType checksumType;
	
	/**
	 * JPA needs a no-argument constructor to create entities when loading rows.
	 */
	public FileContainer()
	{
	}
	
	public enum FileContainerType {
		STANDARD_FILE_SYSTEM,
		OBJECT_STORE_S3,
		NULL_CONTAINER,
		EMPTY_CONTAINER,
		GRID,
		
		BLOB_STORE_AZURE,
		OBJECT_STORE_GCP;
		
		/**
		 * True only for the three cloud object and blob stores; file system, null, empty and grid
		 * containers give false.
		 */
		public boolean requiresObjectStoreLicence()
		{
			return this == OBJECT_STORE_S3 || this == BLOB_STORE_AZURE || this == OBJECT_STORE_GCP;
		}
	}
	
	/**
	 * Stored by ordinal like FileContainerType, so the order of these constants matters too.
	 */
	public enum ObjectStorageChecksumType {
		CRC32,
		SHA256;
	}
	
	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	@NotNull
	public FileContainerType getType()
	{
		return type;
	}
	
	public void setType(FileContainerType type)
	{
		this.type = type;
	}
	
	@JdbcTypeCode(SqlTypes.CLOB)
	public String getEndpoint()
	{
		return endpoint;
	}
	
	public void setEndpoint(String endpoint)
	{
		this.endpoint = endpoint;
	}
	
	public boolean isHttps()
	{
		return https;
	}
	
	public void setHttps(boolean useHttps)
	{
		this.https = useHttps;
	}
	
	@JdbcTypeCode(SqlTypes.CLOB)
	public String getBucketName()
	{
		return bucketName;
	}
	
	public void setBucketName(String bucketName)
	{
		this.bucketName = bucketName;
	}
	
	/**
	 * Mapped to column auth_key rather than a column named after the property.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	@Column(name = "auth_key")
	public String getKey()
	{
		return key;
	}
	
	public void setKey(String key)
	{
		this.key = key;
	}
	
	@JdbcTypeCode(SqlTypes.CLOB)
	public String getSecret()
	{
		return secret;
	}
	
	public void setSecret(String secret)
	{
		this.secret = secret;
	}
	
	@JdbcTypeCode(SqlTypes.CLOB)
	public String getProperties()
	{
		return properties;
	}
	
	public void setProperties(String properties)
	{
		this.properties = properties;
	}
	
	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTimeStamp()
	{
		return deletionTimeStamp;
	}
	
	public void setDeletionTimeStamp(Date deletionTimeStamp)
	{
		this.deletionTimeStamp = deletionTimeStamp;
	}
	
	public ObjectStorageChecksumType getChecksumType()
	{
		return checksumType;
	}
	
	public void setChecksumType(ObjectStorageChecksumType checksumType)
	{
		this.checksumType = checksumType;
	}
	
	/**
	 * Not persisted. For example an S3 container with bucket "media" gives "S3 media/", and a
	 * standard file system gives "" so paths show unprefixed; GRID has no case and gives "?GRID?".
	 * A null type makes the switch throw NullPointerException.
	 */
	@Transient
	public String getDescriptionPrefix()
	{
		switch (type) {
			case OBJECT_STORE_S3:
				return "S3 " + bucketName + "/";
			case EMPTY_CONTAINER:
				return "empty ";
			case NULL_CONTAINER:
				return "null ";
			case STANDARD_FILE_SYSTEM:
				return "";
			case BLOB_STORE_AZURE:
				return "Azure " + bucketName + "/";
			case OBJECT_STORE_GCP:
				return "GCP " + bucketName + "/";
			default:
				return "?" + type + "?";
		}
	}
	
	/**
	 * Any non-null container sorts before null. Fields are compared in a fixed order and the first
	 * difference decides; 0 means every compared field, including key and secret, is equal.
	 */
	public int compareTo(FileContainer o)
	{
		if (o == null) return -1;
		
		int rank = ObjectUtil.compare(name, o.name);
		
		if (rank == 0)
			rank = ObjectUtil.compare(type, o.type);
		if (rank == 0)
			rank = ObjectUtil.compare(properties, o.properties);
		if (rank == 0)
			rank = ObjectUtil.compare(deletionTimeStamp, o.deletionTimeStamp);
		
		if (rank == 0)
			rank = ObjectUtil.compare(endpoint, o.endpoint);
		// The primitive boolean is boxed to Boolean for ObjectUtil.compare.
		if (rank == 0)
			rank = ObjectUtil.compare(https, o.https);
		if (rank == 0)
			rank = ObjectUtil.compare(bucketName, o.bucketName);
		if (rank == 0)
			rank = ObjectUtil.compare(key, o.key);
		if (rank == 0)
			rank = ObjectUtil.compare(secret, o.secret);
		if (rank == 0)
			rank = ObjectUtil.compare(checksumType, o.checksumType);
		
		return rank;
	}
	
}
