/*
 * JPA static metamodel for the Variant embeddable: the persistence provider fills the volatile
 * attribute fields at startup, and the string constants give the same four property names for
 * criteria queries and path lookups.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;
import java.util.Date;

@StaticMetamodel(Variant.class)
public abstract class Variant_ {

	public static volatile SingularAttribute<Variant, LocalDate> date;
	public static volatile SingularAttribute<Variant, Boolean> bool;
	public static volatile SingularAttribute<Variant, String> text;
	public static volatile EmbeddableType<Variant> class_;
	public static volatile SingularAttribute<Variant, Date> timestamp;

	public static final String DATE = "date";
	public static final String BOOL = "bool";
	public static final String TEXT = "text";
	public static final String TIMESTAMP = "timestamp";

}
