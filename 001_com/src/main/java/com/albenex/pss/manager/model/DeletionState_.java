/*
 * JPA static metamodel for DeletionState, giving typed handles to its lastAnnualAuditDeletion
 * attribute for criteria queries.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(DeletionState.class)
public abstract class DeletionState_ extends HibernateEntity_ {
  /**
   * The persistence provider fills these static fields at startup, and they are null before that.
   */
  public static volatile SingularAttribute<DeletionState, Instant> lastAnnualAuditDeletion;
  public static volatile EntityType<DeletionState> class_;
  /**
   * Holds the attribute's name as a String for APIs that take property names.
   */
  public static final String LAST_ANNUAL_AUDIT_DELETION = "lastAnnualAuditDeletion";
}
