/*
 * JPA static metamodel for RedactionProject, listing each persistent attribute with its Java type
 * so criteria queries can join, filter and sort projects with type checks. The persistence
 * provider assigns the volatile static fields when the entity manager factory starts, so they are
 * null before then. Inherited attributes come from SerializableHibernateEntity_.
 */
package com.albenex.pss.manager.model.calipsa;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(RedactionProject.class)
public class RedactionProject_ extends SerializableHibernateEntity_ {
	
	public static volatile SingularAttribute<RedactionProject, String> projectId;
	public static volatile SingularAttribute<RedactionProject, String> projectName;
	public static volatile SingularAttribute<RedactionProject, String> projectGroup;
	public static volatile SingularAttribute<RedactionProject, String> videoId;
	/**
	 * Single-valued link to the owning Incident, usable as a join target in criteria queries.
	 */
	public static volatile SingularAttribute<RedactionProject, Incident> incident;
	public static volatile SingularAttribute<RedactionProject, IncidentVideoClip> originalClip;
	public static volatile SingularAttribute<RedactionProject, IncidentVideoClip> composedClip;
	/**
	 * Declared as a ListAttribute, not a SingularAttribute, so queries must join it as a
	 * collection of RedactionProjectRender rows.
	 */
	public static volatile ListAttribute<RedactionProject, RedactionProjectRender> redactedClips;
	public static volatile SingularAttribute<RedactionProject, ProjectStatus> projectStatus;
	public static volatile SingularAttribute<RedactionProject, PssUserOrGroup> owner;
	public static volatile SingularAttribute<RedactionProject, Date> createdTimestamp;
	public static volatile SingularAttribute<RedactionProject, Date> lastUpdatedTimestamp;
	public static volatile SingularAttribute<RedactionProject, Date> redactedTimestamp;
	public static volatile SingularAttribute<RedactionProject, Date> deletedTimestamp;
	public static volatile SingularAttribute<RedactionProject, String> errorMessage;
	public static volatile SingularAttribute<RedactionProject, String> calipsaWebUrl;
	public static volatile SingularAttribute<RedactionProject, String> callbackApiKey;
	/**
	 * Typed as Long, so criteria comparisons against it must use Long values rather than int.
	 */
	public static volatile SingularAttribute<RedactionProject, Long> exportJobId;
	public static volatile SingularAttribute<RedactionProject, Integer> audioStreamIndex;

	/**
	 * Property name for projectId, for queries or sorting that take a string rather than the typed
	 * attribute.
	 */
	public static final String PROJECT_ID = "projectId";
	
}
