/*
 * JPA static metamodel for the embeddable RtspOutputIp: the provider fills the volatile attribute
 * fields at startup for typed criteria queries, and the string constants give the same attribute
 * names for string-based lookups.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RtspOutputIp.class)
public abstract class RtspOutputIp_ {

	public static volatile SingularAttribute<RtspOutputIp, String> address;
	public static volatile SingularAttribute<RtspOutputIp, String> parentMac;
	public static volatile EmbeddableType<RtspOutputIp> class_;
	public static volatile SingularAttribute<RtspOutputIp, String> mac;
	public static volatile SingularAttribute<RtspOutputIp, Integer> assignedStart;
	public static volatile SingularAttribute<RtspOutputIp, Integer> assignedEnd;

	/**
	 * Each constant spells exactly the name of one attribute field above.
	 */
	public static final String ADDRESS = "address";
	public static final String PARENT_MAC = "parentMac";
	public static final String MAC = "mac";
	public static final String ASSIGNED_START = "assignedStart";
	public static final String ASSIGNED_END = "assignedEnd";

}
