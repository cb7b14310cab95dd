/*
 * JPA static metamodel for the embeddable ShareDetails: CREATION_TIME names its attribute as a
 * string, and the persistence provider fills the volatile fields at startup.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(ShareDetails.class)
public abstract class ShareDetails_ {

	public static final String CREATION_TIME = "creationTime";
	
	public static volatile SingularAttribute<ShareDetails, Date> creationTime;
	public static volatile EmbeddableType<ShareDetails> class_;

}
