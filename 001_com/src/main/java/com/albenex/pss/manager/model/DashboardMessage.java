/*
 * A persisted, replicatable dashboard notice with a type, title, text, link and hide flag.
 * Deleting it stamps a deletion time instead of removing the row, and isDeleted reads that stamp.
 * update applies only non-null values that differ from the current ones, and returns a Changes
 * record of each old and new pair. The copy constructor copies only the five content fields,
 * leaving both timestamps unset.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Mapping annotations sit on the getters, so Hibernate reads and writes the entity through its
 * properties.
 */
@Entity
public class DashboardMessage extends SerializableReplicatableHibernateEntity
{
    private static final long serialVersionUID = 578057102732760456L;

    public enum DashboardMessageType
    {
        GENERAL, TUTORIAL, WARNING
    }

    private DashboardMessageType type;
    private String title;
    private String text;
    private String link;
    private boolean canHide;

    /**
     * No constructor sets either timestamp; creation time must be set through its setter, and a
     * null deletion time means the message is live.
     */
    private Date creationTimeStamp;
    private Date deletionTimeStamp;

    /**
     * This constructor is used to register something to dashboard.
     * DeletionTime Stamp will get added when this notification is deleted.
     */
    public DashboardMessage (DashboardMessageType type, String title, String text,
                             String link, boolean canHide)
    {
        this.type = type;
        this.title = title;
        this.text = text;
        this.link = link;
        this.canHide = canHide;
    }

    public DashboardMessage (DashboardMessage src)
    {
        // Only type, title, text, link and canHide are copied; the timestamps and the inherited id
        // keep their defaults.
        this(src.getType(), src.getTitle(), src.getText(), src.getLink(), src.getCanHide());
    }

    // Used by hibernate
    protected DashboardMessage ()
    {
    }

    /**
     * Type is a required column, while title is required only through bean validation.
     */
    @Column(nullable = false)
    public DashboardMessageType getType ()
    {
        return type;
    }

    public void setType (DashboardMessageType type)
    {
        this.type = type;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    @NotNull
    public String getTitle ()
    {
        return title;
    }

    public void setTitle (String title)
    {
        this.title = title;
    }

    /**
     * Text and link carry no NotNull, so both may be stored as null, unlike the title.
     */
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getText ()
    {
        return text;
    }

    public void setText (String text)
    {
        this.text = text;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getLink ()
    {
        return link;
    }

    public void setLink (String link)
    {
        this.link = link;
    }

    /**
     * Named with a get prefix even though it returns a boolean; the mapped property is still
     * canHide, as in the metamodel.
     */
    public boolean getCanHide ()
    {
        return canHide;
    }

    public void setCanHide (boolean canHide)
    {
        this.canHide = canHide;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreationTimeStamp ()
    {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp (Date timeStamp)
    {
        creationTimeStamp = timeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionTimeStamp ()
    {
        return deletionTimeStamp;
    }

    /**
     * Protected, so code outside this package and its subclasses can mark a message deleted only
     * through delete().
     */
    protected void setDeletionTimeStamp (Date deletionTimestamp)
    {
        deletionTimeStamp = deletionTimestamp;
    }

    /**
     * Transient, so this derived flag is not mapped to a column.
     */
    @Transient
    public boolean isDeleted ()
    {
        return deletionTimeStamp != null;
    }

    @Transient
    public void delete ()
    {
        // Every call overwrites the stamp with the current time, so deleting twice moves the
        // deletion time forward.
        setDeletionTimeStamp(DateUtil.getNow());
    }

    @Override
    public String toString ()
    {
        return "DashboardMessage-" + id + "{title: '" + title + "'}";
    }

    @Transient
    public Changes update (DashboardMessageType newType, String newTitle, String newText, String newLink, Boolean newCanHide)
    {
        // A null argument means leave that field alone, so update can never clear a field to null.
        // For example, with title "A", passing "A" records nothing, while passing "B" adds
        // ("Title", "A", "B") and sets the title to "B".
        Changes changes = new Changes();
        if ((newType != null) && (newType != getType()))
        {
            changes.add("Type", getType(), newType);
            setType(newType);
        }
        if ((newTitle != null) && !newTitle.equals(getTitle()))
        {
            changes.add("Title", getTitle(), newTitle);
            setTitle(newTitle);
        }
        if ((newText != null) && !newText.equals(getText()))
        {
            changes.add("Text", getText(), newText);
            setText(newText);
        }
        if ((newLink != null) && !newLink.equals(getLink()))
        {
            changes.add("Link", getLink(), newLink);
            setLink(newLink);
        }
        // The boxed newCanHide is unboxed for this comparison, so values rather than references
        // are compared.
        if ((newCanHide != null) && (newCanHide != canHide))
        {
            changes.add("CanHide", getCanHide(), newCanHide);
            setCanHide(newCanHide);
        }
        return changes;
    }

}
