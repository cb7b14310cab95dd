/*
 * Gson adapter for Hibernate entities written into audit output. The factory wraps the normal
 * adapter of every HibernateEntityBase type. The outermost entity is written in full through that
 * delegate. Any entity reached while another is being written becomes a small object with one
 * identifying field. A thread-local depth counter, shared by all instances, tracks the nesting.
 * Uninitialised entities are written as null, proxies are unwrapped and re-serialised, and reading
 * simply delegates.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.hibernate.HibernateEntityBase;
import com.albenex.pss.manager.model.ClearanceServiceAuth;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * This is a type adapter that prevents an initialised Hibernate object hierarchy from being exported in full
 */
public class NonNestingAuditEntityTypeAdapter extends TypeAdapter<HibernateEntityBase>
{
  private static final Log LOG = Log.makeLog();

  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory()
  {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
    {
      // Returning null for non-entity types lets Gson try its other factories. getDelegateAdapter
      // skips this factory, so the delegate is the adapter Gson would otherwise use and cannot
      // recurse back into this one.
      return (HibernateEntityBase.class.isAssignableFrom(type.getRawType()))
          ? (TypeAdapter<T>) new NonNestingAuditEntityTypeAdapter(
              gson,
              (TypeAdapter<Object>)gson.getDelegateAdapter(this, type)
          ) : null;
    }
  };

  // Used to keep track of whether or not the type we are trying to serialise is nested,
  // We are on the outermost (1) level when this == 1
  static ThreadLocal<Long> outerEntityCount = ThreadLocal.withInitial(() -> 0L);

  /**
   * Used only to re-serialise the real object behind a proxy.
   */
  private final Gson gson;
  /**
   * The adapter Gson would use without this factory; it writes the outermost entity and does all
   * reading.
   */
  private final TypeAdapter<Object> delegate;

  private NonNestingAuditEntityTypeAdapter(Gson gson, TypeAdapter<Object> delegate)
  {
    this.gson = gson;
    this.delegate = delegate;
  }

  @Override
  public void write(JsonWriter out, HibernateEntityBase value)
      throws IOException
  {
    // If value isn't initialised, we will cause DB lookups, so write out a null, (better than a lazy-init exception)
    if ( value == null || !Hibernate.isInitialized( value ) ) {
      out.nullValue();
      return;
    }

    // Handle lazy-init
    if (value instanceof HibernateProxy)
    {
      // The real object is passed back through gson with its runtime class, so it reaches this
      // adapter again as a non-proxy. That nested call adjusts the depth counter; this path
      // returns before any increment.
      Object undone = ((HibernateProxy) value).getHibernateLazyInitializer().getImplementation();
      gson.toJson(undone, undone.getClass(), out);
      return;
    }

    try
    {
      // The increment sits inside try so the finally always undoes it, even if writing throws. A
      // stale count would make later writes on this thread emit only summaries.
      outerEntityCount.set(outerEntityCount.get() + 1L);

      // If we are on the outer-most layer, write out each field
      if (outerEntityCount.get() == 1L)
        delegate.write(out, value);
      else
      {
        // Example: a Device written at depth 1 has a field holding a PssRole. The delegate writes
        // that field through this adapter, which sees count 2 and emits {"name": role name}.
        out.beginObject();

        // The first matching instanceof wins, so when entity types are related their order here
        // decides which field is written.
        if (value instanceof CustomReportSchedule)
          out.name("name").value(((CustomReportSchedule) value).getName());
        else if (value instanceof PssRole)
          out.name("name").value(((PssRole) value).getName());
        else if (value instanceof Silo)
          out.name("name").value(((Silo) value).getName());
        else if (value instanceof CustomField)
          out.name("name").value(((CustomField) value).getName());
        else if (value instanceof CustomFieldValidator)
          out.name("name").value(((CustomFieldValidator) value).getName());
        else if (value instanceof GridCore)
          out.name("name").value(((GridCore) value).getName());
        else if (value instanceof WifiProfile)
          out.name("name").value(((WifiProfile) value).getName());
        else if (value instanceof ExportProfile)
          out.name("name").value(((ExportProfile) value).getName());
        else if (value instanceof VehicleNetworkProfile)
          out.name("name").value(((VehicleNetworkProfile) value).getName());
        else if (value instanceof PssUserOrGroup)
          out.name("username").value(((PssUserOrGroup) value).getUsername());
        else if (value instanceof Key)
          out.name("description").value(((Key) value).getDescription());
        else if (value instanceof Device)
          out.name("displayId").value((((Device) value).getDisplayId()));
        else if (value instanceof ClearanceServiceAuth)
          out.name("json").value((((ClearanceServiceAuth) value).getJson()));
        else
          LOG.warn("Unexpected reference to entity %s ignored while auditing", value.getClass().getName());
        // An unmatched entity type still closes as an empty object {}, after the warning is
        // logged.
        out.endObject();
      }

    }
    finally {
      // Restores the depth so the enclosing entity's remaining fields still see their own level.
      outerEntityCount.set(outerEntityCount.get() - 1L);
    }
  }

  @Override
  public HibernateEntityBase read(JsonReader in) throws IOException
  {
    // Reading does not reverse the summaries: nested summary objects are parsed by the delegate
    // like any other JSON.
    return (HibernateEntityBase)delegate.read(in);
  }
}
