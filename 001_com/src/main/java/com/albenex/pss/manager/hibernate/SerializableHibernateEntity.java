/*
 * Mapped superclass that gives serializable entities a sequence-generated Long id and a Long
 * optimistic-locking version. Ids come from the sequence hibernate_sequence2. With an
 * allocationSize of 20, Hibernate hands out 20 ids per sequence fetch, so ids may have gaps.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Version;
import jakarta.validation.constraints.NotNull;

@MappedSuperclass
public abstract class SerializableHibernateEntity extends SerializableHibernateEntityBase {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(generator = "hibernate_generator", strategy = GenerationType.SEQUENCE)
  @SequenceGenerator(name = "hibernate_generator", sequenceName = "hibernate_sequence2", allocationSize = 20)
  @Override
  public Long getId() {
    return id;
  }

  @Version
  @NotNull
  @Override
  public Long getVersion() {
    return version;
  }

}
