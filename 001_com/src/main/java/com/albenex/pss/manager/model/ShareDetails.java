package com.albenex.pss.manager.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Date;

/**
 * What is kept of one share of a video, incident or export with a user (the value of the owner's
 * shares map): when it was made, which the dashboard notifications compare with the user's last
 * acknowledgement.
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class ShareDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date creationTime;

	/**
	 * For JPA.
	 */
	protected ShareDetails() {
	}

	public ShareDetails(Date creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * The column is not nullable, so a share built with a null time fails validation or the insert
	 * when it is saved.
	 */
	@Column(nullable = false)
	@NotNull
	public Date getCreationTime() {
		return creationTime;
	}

	protected void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ShareDetails that = (ShareDetails) o;
		// Only the creation time counts, so two shares made in the same millisecond are equal.
		return creationTime == null ? that.creationTime == null : creationTime.equals(that.creationTime);
	}

	@Override
	public int hashCode() {
		return creationTime == null ? 0 : creationTime.hashCode();
	}
}
