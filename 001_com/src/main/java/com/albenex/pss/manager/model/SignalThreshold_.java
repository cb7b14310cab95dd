/*
 * JPA static metamodel for SignalThreshold: the string constants give the attribute names for
 * queries, and the provider fills the volatile attribute fields so criteria queries can refer to
 * the three columns with checked types.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SignalThreshold.class)
public abstract class SignalThreshold_ {
	
	public static final String SIGNAL_PERCENT = "signal_percent";
	public static final String TIME_S = "time_s";
	public static final String ENABLED = "enabled";  

	public static volatile SingularAttribute<SignalThreshold, Integer> signal_percent;
	public static volatile EmbeddableType<SignalThreshold> class_;
	public static volatile SingularAttribute<SignalThreshold, Integer> time_s;
	public static volatile SingularAttribute<SignalThreshold, Boolean> enabled;

}
