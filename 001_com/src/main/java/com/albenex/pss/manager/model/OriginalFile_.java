/*
 * Static JPA metamodel for OriginalFile: the provider assigns each volatile attribute at startup,
 * and the string constants repeat the same attribute names for string-based query paths.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntityBase_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(OriginalFile.class)
public abstract class OriginalFile_ extends SerializableHibernateEntityBase_
{
    public static volatile SingularAttribute<OriginalFile, Long> size;
    /**
     * Declared with the Boolean wrapper because metamodel attributes take object types, while the
     * entity property is a primitive boolean.
     */
    public static volatile SingularAttribute<OriginalFile, Boolean> contentOkay;
    public static volatile SingularAttribute<OriginalFile, String> name;
    public static volatile SingularAttribute<OriginalFile, FileSpace> fileSpace;
    public static volatile SingularAttribute<OriginalFile, Integer> audioStreamIndex;
    public static volatile SingularAttribute<OriginalFile, Long> id;
    /**
     * convertedFile is the association whose id becomes this entity's id, so id and convertedFile
     * hold the same key value.
     */
    public static volatile SingularAttribute<OriginalFile, VideoFile> convertedFile;
    public static volatile SingularAttribute<OriginalFile, Date> deletionTimeStamp;
    public static volatile EntityType<OriginalFile> class_;
    public static volatile SingularAttribute<OriginalFile, Long> version;
    /**
     * device and name together form the indexed lookup columns on the entity's table.
     */
    public static volatile SingularAttribute<OriginalFile, Device> device;

    public static final String SIZE = "size";
    public static final String CONTENT_OKAY = "contentOkay";
    public static final String NAME = "name";
    public static final String FILE_SPACE = "fileSpace";
    public static final String AUDIO_STREAM_INDEX = "audioStreamIndex";
    public static final String ID = "id";
    public static final String CONVERTED_FILE = "convertedFile";
    public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
    public static final String VERSION = "version";
    public static final String DEVICE = "device";

}
