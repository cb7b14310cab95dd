/*
 * JPA static metamodel for RedactionProjectRender, whose attribute fields the persistence provider
 * fills at startup so that criteria queries can refer to render attributes with type checks
 * instead of raw property names.
 */
package com.albenex.pss.manager.model.calipsa;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.IncidentVideoClip;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(RedactionProjectRender.class)
public class RedactionProjectRender_ extends SerializableHibernateEntity_ {
	
	public static volatile SingularAttribute<RedactionProjectRender, String> exportId;
	public static volatile SingularAttribute<RedactionProjectRender, String> exportName;
	public static volatile SingularAttribute<RedactionProjectRender, IncidentVideoClip> redactedClip;
	public static volatile SingularAttribute<RedactionProjectRender, Date> redactedTimestamp;
	public static volatile SingularAttribute<RedactionProjectRender, RedactionProject> redactionProject;
	
	/**
	 * Property name for exportId, for code that builds queries or paths from strings rather than
	 * from the typed attribute.
	 */
	public static final String EXPORT_ID = "exportId";
}
