/*
 * Makes entities serializable while keeping their identity. Unsaved objects get a
 * java.rmi.server.UID as their transient id. The custom writeObject and readObject methods carry
 * the id, version and transient id across serialization, and must read them in the same order they
 * were written.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.MappedSuperclass;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.server.UID;

@MappedSuperclass
public abstract class SerializableHibernateEntityBase extends HibernateEntityBase implements Serializable {

  private static final long serialVersionUID = 1L;

  @Override
  protected Object newTransientId() {
    return new UID();
  }

  @Override
  public final int hashCode() {
    return super.hashCode();
  }

  private void writeObject(final ObjectOutputStream out) throws IOException {
    // Calling hashCode first lets the base class settle the transient id, since the assertions
    // after it expect transientIdValid to be true.
    this.hashCode();
    assert transientIdValid;
    assert id != null || transientId != null;
    assert id != null || transientId instanceof UID;

    out.defaultWriteObject();
    out.writeObject(id);
    // A null version is written as -1 and turned back into null on reading.
    out.writeLong(version == null ? -1L : version.longValue());
    out.writeObject(transientId);
  }

  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    id = (Long)in.readObject();
    version = in.readLong();
    if (version.longValue() == -1L) version = null;
    transientId = (UID)in.readObject();
    assert id != null || transientId != null;
    assert id != null || transientId instanceof UID;
    transientIdValid = true;
    // Passes the restored database id to databaseIdAssigned so the base class learns of it again
    // after deserialization.
    if (id != null) databaseIdAssigned(id);
  }

}
