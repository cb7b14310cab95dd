/*
 * Persistent record of one recovery run, identified by a recovery id, with a creation time, an
 * optional completion time and the file names recovered. The names live in a RecoveredResources
 * object that Hibernate maps as one value through RecoveredResourcesUserType. New names are added
 * with addResource and looked up case-insensitively with containsResource.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class PssRecoveredImport extends SerializableHibernateEntity {

	private static final long serialVersionUID = -6421296210945446202L;

	private String recoveryId;
	private Date createdTimestamp;
	private Date completedTimestamp;

	/**
	 * Wrapper around the list of recovered file names, mapped as a single value by the user type
	 * below.
	 */
	public static class RecoveredResources implements Serializable {

		private static final long serialVersionUID = 882408064461011642L;

		public List<String> files = new ArrayList<>();

		public void add(String filename) {
			files.add(filename);
		}

		/**
		 * Compares only the file lists, through ObjectUtil.areEqual; identity and exact class are
		 * checked first.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			RecoveredResources other = (RecoveredResources) obj;
			return ObjectUtil.areEqual(files, other.files);
		}

	}

	public static class RecoveredResourcesUserType extends JsonUserType<RecoveredResources> {
		public RecoveredResourcesUserType() {
			super(RecoveredResources.class);
		}
	}

	/**
	 * Starts with an empty list, so addResource works on a new record without first setting
	 * resources.
	 */
	private RecoveredResources resources = new RecoveredResources();

	/**
	 * No-argument constructor for the persistence provider; it leaves recoveryId and
	 * createdTimestamp null.
	 */
	protected PssRecoveredImport() {
	}

	public PssRecoveredImport(String recoveryId, Date createdTimestamp) {
		this.recoveryId = recoveryId;
		this.createdTimestamp = createdTimestamp;
	}

	/**
	 * Mapped as a CLOB, so the id is stored as character large object data rather than a normal
	 * string column.
	 */
	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getRecoveryId() {
		return recoveryId;
	}

	public void setRecoveryId(String recoveryId) {
		this.recoveryId = recoveryId;
	}

	@NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Date createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCompletedTimestamp() {
		return completedTimestamp;
	}

	public void setCompletedTimestamp(Date completedTimestamp) {
		this.completedTimestamp = completedTimestamp;
	}

	@Type(PssRecoveredImport.RecoveredResourcesUserType.class)
	@NotNull
	public RecoveredResources getResources() {
		return resources;
	}

	public void setResources(RecoveredResources resources) {
		this.resources = resources;
	}

	/**
	 * Appends without checking for duplicates; call containsResource first where names must stay
	 * unique.
	 */
	@Transient
	public void addResource(String filename) {
		getResources().add(filename);
	}

	@Transient
	public boolean containsResource(String filename) {
		// Returns true on the first name that StringUtil.areEqualIgnoringCase matches; an empty
		// list gives false.
		return getResources().files.stream().anyMatch(f -> StringUtil.areEqualIgnoringCase(f, filename));
	}

}
