/*
 * Persists a file or directory entry with its path, its size and the file space it is allocated
 * to. It acts as a FileSpaceObject whose type is MOVING_FILE_SPACE_OBJECT. Mapping annotations sit
 * on the getters, and the getters marked @Transient return values that have no column of their
 * own.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class MovingFileSpaceObject extends HibernateEntity implements FileSpaceObject
{
    private FileSpace fileSpace;
    private Long      size;
    private boolean   isDirectory;
    private String    path;
    private Filesystem.FileSpaceCategory fileSpaceCategory;

    /**
     * A lazy many-to-one through the nullable file_space_id column. An object may have no file
     * space, and the FileSpace is fetched when it is first used.
     */
    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_space_id", nullable = true)
    public FileSpace getFileSpace()
    {
        return fileSpace;
    }

    public void setFileSpace(FileSpace fileSpace)
    {
        this.fileSpace = fileSpace;
    }

    @Override
    public Long getSize()
    {
        return size;
    }

    public void setSize(Long size)
    {
        this.size = size;
    }

    /**
     * Mapped with the CLOB JDBC type, so a long path is not cut down to a short column.
     */
    @Override
    @JdbcTypeCode(Types.CLOB)
    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * isDirectory and setDirectory together form the property named directory, which is the name
     * the metamodel uses.
     */
    public boolean isDirectory()
    {
        return isDirectory;
    }

    public void setDirectory(boolean isDirectory)
    {
        this.isDirectory = isDirectory;
    }

    @Override
    @Transient
    public boolean isStoredAsDirectory()
    {
        return isDirectory;
    }

    @Override
    @Transient
    public Filesystem.FileSpaceCategory getFileSpaceCategory()
    {
        return fileSpaceCategory;
    }
    
    public void setFileSpaceCategory(Filesystem.FileSpaceCategory category)
    {
        this.fileSpaceCategory = category;
    }
    
    /**
     * Sets the space and size in one call. The FileSpace may be null, since the join column is
     * nullable.
     */
    @Override
    public void setFileSpaceAllocation(FileSpace fileSpace, Long size)
    {
        this.fileSpace = fileSpace;
        this.size = size;
    }

    @Override
    @Transient
    public FileSpaceObjectType getFileSpaceObjectType()
    {
        return FileSpaceObjectType.MOVING_FILE_SPACE_OBJECT;
    }

    /**
     * Returns false whatever size or file space has been set.
     */
    @Override
    @Transient
    public boolean isFileSpaceObjectComplete()
    {
        return false;
    }
}
