/*
 * Persistent entity that stores the instant of the last annual audit deletion through one getter
 * and one setter.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

@Entity
public class DeletionState extends HibernateEntity {
  private Instant lastAnnualAuditDeletion;

  @NotNull
  public Instant getLastAnnualAuditDeletion() {
    return lastAnnualAuditDeletion;
  }

  public void setLastAnnualAuditDeletion(Instant lastAnnualAuditDeletion) {
    this.lastAnnualAuditDeletion = lastAnnualAuditDeletion;
  }
}
