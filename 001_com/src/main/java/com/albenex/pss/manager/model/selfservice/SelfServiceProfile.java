package com.albenex.pss.manager.model.selfservice;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * Who may register themselves, and into which group: people whose e-mail address matches the
 * pattern become members of the group. Profiles are tried in order of their index.
 */
@Entity
@Table(name = "self_service_profile")
public class SelfServiceProfile extends SerializableHibernateEntity {

	/**
	 * Kept fixed so that serialized profiles still read back after the class changes.
	 */
	private static final long serialVersionUID = 1L;

	private String addressPattern;
	/**
	 * Whether this profile takes part in self-registration.
	 */
	private boolean enabledForSelfService;
	private PssUserOrGroup group;
	/**
	 * Position among the profiles; the class comment gives the order in which they are tried.
	 */
	private int orderIndex;

	public SelfServiceProfile() {
	}

	/**
	 * The e-mail addresses the profile is for, as a regular expression.
	 */
	@JdbcTypeCode(Types.CLOB)
	public String getAddressPattern() {
		return addressPattern;
	}

	public void setAddressPattern(String addressPattern) {
		this.addressPattern = addressPattern;
	}

	public boolean isEnabledForSelfService() {
		return enabledForSelfService;
	}

	public void setEnabledForSelfService(boolean enabledForSelfService) {
		this.enabledForSelfService = enabledForSelfService;
	}

	/**
	 * Every profile must name a group: the column is non-null and validated. The group is loaded
	 * only when it is first used.
	 */
	@NotNull
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pss_group_id", nullable = false)
	public PssUserOrGroup getGroup() {
		return group;
	}

	public void setGroup(PssUserOrGroup group) {
		this.group = group;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
}
