/*
 * JPA static metamodel for the TimePeriod embeddable: the persistence provider fills the volatile
 * attribute fields at startup, and the string constants carry the same property names for criteria
 * queries.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TimePeriod.class)
public abstract class TimePeriod_ {

	public static volatile SingularAttribute<TimePeriod, TimePeriod.Period> period;
	public static volatile SingularAttribute<TimePeriod, Integer> quantity;
	public static volatile EmbeddableType<TimePeriod> class_;

	public static final String PERIOD = "period";
	public static final String QUANTITY = "quantity";

}
