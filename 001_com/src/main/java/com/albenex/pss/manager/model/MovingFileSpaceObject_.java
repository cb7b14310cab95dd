/*
 * Static JPA metamodel for MovingFileSpaceObject. The provider fills the volatile attribute fields
 * at start-up. The string constants give the same attribute names for queries that refer to
 * attributes by name. fileSpaceCategory has no entry, matching its @Transient getter.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MovingFileSpaceObject.class)
public abstract class MovingFileSpaceObject_ extends HibernateEntity_
{
    // @formatter:off
    
    public static volatile SingularAttribute<MovingFileSpaceObject, String>    path;
    public static volatile SingularAttribute<MovingFileSpaceObject, Long>       size;
    public static volatile SingularAttribute<MovingFileSpaceObject, FileSpace>  fileSpace;
    public static volatile EntityType<MovingFileSpaceObject>                    class_;
    /**
     * Named directory, not isDirectory, following the isDirectory and setDirectory accessor pair.
     */
    public static volatile SingularAttribute<MovingFileSpaceObject, Boolean>    directory;

    public static final String PATH         = "path";
    public static final String SIZE         = "size";
    public static final String FILE_SPACE   = "fileSpace";
    public static final String DIRECTORY    = "directory";
    
    // @formatter:on
}
