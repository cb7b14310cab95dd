/*
 * Persisted work item for a later removal: each row names a file space, a path, whether the path
 * is a directory, and whether removal may be deferred. Values are set by the public constructor.
 * After that, only the protected no-argument constructor and setters, used by JPA property access,
 * can change them.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Records a file space and a path, relative to its mount point, that still
 * needs to be removed.
 */
@Entity
public class PendingFileSpaceDeletion extends HibernateEntity
{
    private FileSpace fileSpace;

    private String path;

    private boolean isDirectory;

    private boolean canDefer;


    protected PendingFileSpaceDeletion()
    {

    }

    public PendingFileSpaceDeletion(FileSpace fileSpace, String path, boolean isDirectory, boolean canDefer)
    {
        this.fileSpace = fileSpace;
        this.path = path;
        this.isDirectory = isDirectory;
        this.canDefer = canDefer;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_space_id", nullable = false)
    public FileSpace getFileSpace()
    {
        return fileSpace;
    }

    protected void setFileSpace(FileSpace fileSpace)
    {
        this.fileSpace = fileSpace;
    }

    /**
     * Stored as a CLOB, so path length is not bounded by a column width.
     */
    @JdbcTypeCode(SqlTypes.CLOB)
    @NotNull
    public String getPath()
    {
        return path;
    }

    protected void setPath(String path)
    {
        this.path = path;
    }

    /**
     * The is-prefix makes the persistent property name directory, not isDirectory.
     */
    public boolean isDirectory()
    {
        return isDirectory;
    }

    protected void setDirectory(boolean isDirectory)
    {
        this.isDirectory = isDirectory;
    }

    /**
     * The get-prefix on a boolean keeps the property name canDefer.
     */
    public boolean getCanDefer()
    {
        return canDefer;
    }

    protected void setCanDefer(boolean canDefer)
    {
        this.canDefer = canDefer;
    }

}
