/*
 * JPA static metamodel for the embeddable RtspOutput, giving typed attribute handles for criteria
 * queries. The persistence provider fills the volatile fields when it starts, so they are null
 * before then. The string constants repeat the attribute names for lookups by name.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(RtspOutput.class)
public abstract class RtspOutput_ {

	public static volatile SingularAttribute<RtspOutput, Integer> tvmPanelIndex;
	public static volatile SingularAttribute<RtspOutput, Date> lockedTimeStamp;
	public static volatile EmbeddableType<RtspOutput> class_;
	public static volatile SingularAttribute<RtspOutput, Device> device;
	public static volatile SingularAttribute<RtspOutput, PssUserOrGroup> operator;

	public static final String TVM_PANEL_INDEX = "tvmPanelIndex";
	public static final String LOCKED_TIME_STAMP = "lockedTimeStamp";
	public static final String DEVICE = "device";
	public static final String OPERATOR = "operator";

}
