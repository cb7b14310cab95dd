/*
 * JPA static metamodel for ImportMediaFile, whose volatile attributes the persistence provider
 * fills at startup for typed criteria queries, with matching property-name constants. It declares
 * no attribute or constant for assetFile or referencedSourcePath.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ImportMediaFile.class)
public abstract class ImportMediaFile_ extends SerializableHibernateEntity_ {

    /**
     * Attributes stay null until the metamodel has been initialised.
     */
    public static volatile SingularAttribute<ImportMediaFile, ConversionInfoAdto> conversionInfo;
    /**
     * size is typed Long because metamodel generics need a reference type for the primitive long
     * property.
     */
    public static volatile SingularAttribute<ImportMediaFile, Long> size;
    public static volatile SingularAttribute<ImportMediaFile, OriginalFile> originalFile;
    public static volatile SingularAttribute<ImportMediaFile, String> name;
    public static volatile SingularAttribute<ImportMediaFile, String> errorMessage;
    public static volatile SingularAttribute<ImportMediaFile, VideoFile> videoFile;
    public static volatile SingularAttribute<ImportMediaFile, ImportMediaFile.ImportMediaFileState> state;
    /**
     * class_ is the entity type, usable as a criteria query root.
     */
    public static volatile EntityType<ImportMediaFile> class_;
    public static volatile SingularAttribute<ImportMediaFile, Incident> incident;
    public static volatile SingularAttribute<ImportMediaFile, ImportMediaFile.AntivirusResult> antivirusResult;
    /**
     * Each constant must equal the bean property name of its getter, or string-based queries will
     * not resolve.
     */
    public static final String CONVERSION_INFO = "conversionInfo";
    public static final String SIZE = "size";
    public static final String ORIGINAL_FILE = "originalFile";
    public static final String NAME = "name";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String VIDEO_FILE = "videoFile";
    public static final String STATE = "state";
    public static final String INCIDENT = "incident";
    public static final String ANTIVIRUS_RESULT = "antivirusResult";


}
