/*
 * Entity storing one uploaded image for each theme slot, such as the login background or the
 * favicon. The table's unique constraints allow at most one row per resource type and one resource
 * per attached file. The nested enum maps each slot to a path string and back.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Arrays;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The two unique constraints let the database reject a second resource for the same slot or a
 * shared image file.
 */
@Entity
@Table(uniqueConstraints = {@UniqueConstraint(columnNames = {"resourceType"}),
	                       	@UniqueConstraint(columnNames = {"attached_file_id"})})
public class ThemeResource extends HibernateEntity
{
	public enum ThemeResourceType
    {
        LOGIN_BACKGROUND("login_background"),
        LOGIN_LOGO("login_logo"),
        NAVBAR_LOGO("navbar_logo"),
        EXPORT_OVERLAY("export_overlay"),
        FAVICON("favicon"),
        PDF_AUDIT_REPORT_LOGO("pdf_report_logo");
        
        private String path;
        
        ThemeResourceType(String path)
        {
            this.path = path;
        }
        
        @Override
        public String toString()
        {
            // toString returns the path string rather than the constant name, so string
            // concatenation shows the path.
            return path;
        }

        public static ThemeResourceType fromPath(String path)
        {
            // Reverse lookup by path through a linear scan; an unknown path gives null.
            return Arrays.stream(ThemeResourceType.values())
                    .filter(v -> StringUtil.areEqual(path, v.path))
                    .findFirst()
                    .orElse(null);
        }
    }

	private String name;
	private ThemeResourceType resourceType;
	private AttachedFile imageFile;

	public ThemeResource() { }
	
	public ThemeResource(ThemeResourceType resourceType)
	{
		setResourceType(resourceType);
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	// As with other enum properties that have no Enumerated annotation, JPA stores this by ordinal
	// by default, so the order of the constants must stay stable.
	@NotNull
    public ThemeResourceType getResourceType()
	{
		return resourceType;
	}

	public void setResourceType(ThemeResourceType resourceType)
	{
		this.resourceType = resourceType;
	}

	// The association is required, so a ThemeResource cannot be persisted without its image file.
	@OneToOne(optional = false)
    @JoinColumn(name = "attached_file_id")
	public AttachedFile getImageFile()
	{
		return imageFile;
	}

	public void setImageFile(AttachedFile file)
	{
		this.imageFile = file;
	}

}
