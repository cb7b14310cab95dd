/*
 * Mapped superclass that uses the same hibernate_sequence2 id generator as
 * SerializableHibernateEntity, with 20 ids per allocation. Its optimistic-locking version,
 * however, is mapped through the custom ReplicatableVersionNumber type instead of Hibernate's
 * default Long handling.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.model.ReplicatableVersionNumber;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Version;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class SerializableReplicatableHibernateEntity extends SerializableHibernateEntityBase {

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
  @Type(value = ReplicatableVersionNumber.class)
  @Override
  public Long getVersion() {
    return version;
  }

}
