/*
 * JPA static metamodel for UserPairingProfile: the provider fills the volatile attribute fields at
 * startup as typed handles for criteria queries, and the string constants carry the same property
 * names. It extends the parent entity's metamodel, so inherited attributes are reached through
 * that class.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(UserPairingProfile.class)
public abstract class UserPairingProfile_ extends SerializableReplicatableHibernateEntity_ {

	public static volatile SingularAttribute<UserPairingProfile, String> peripheralsConfigJson;
	public static volatile SingularAttribute<UserPairingProfile, Instant> editTimestamp;
	public static volatile SingularAttribute<UserPairingProfile, UserPairingType> type;
	public static volatile SingularAttribute<UserPairingProfile, String> hostMacAddress;
	public static volatile EntityType<UserPairingProfile> class_;
	public static volatile SingularAttribute<UserPairingProfile, PssUserOrGroup> user;

	public static final String PERIPHERALS_CONFIG_JSON = "peripheralsConfigJson";
	public static final String EDIT_TIMESTAMP = "editTimestamp";
	public static final String TYPE = "type";
	public static final String HOST_MAC_ADDRESS = "hostMacAddress";
	/**
	 * "user" names the association to the owning user or group rather than a plain column.
	 */
	public static final String USER = "user";

}
