/*
 * JPA metamodel for the IncidentAttachment embeddable. It holds attribute handles that the
 * provider fills at startup and matching name constants for string-based queries.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(IncidentAttachment.class)
public abstract class IncidentAttachment_ {

	public static volatile SingularAttribute<IncidentAttachment, Date> deletionTimeStamp;
	/**
	 * EmbeddableType rather than EntityType, since the attachment has no identity of its own.
	 */
	public static volatile EmbeddableType<IncidentAttachment> class_;
	public static volatile SingularAttribute<IncidentAttachment, AttachedFile> attachedFile;

	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
	public static final String ATTACHED_FILE = "attachedFile";

}
