/*
 * Maps each JSON type name to its PlatformChange subclass and builds a Gson adapter factory that
 * reads and writes changes polymorphically by that name. On read, the whole element is parsed
 * first. An object whose type is missing or unknown is then relabelled unrecognised, so it
 * deserialises as UnrecognisedPlatformChange instead of failing. Writing passes straight through
 * to the runtime factory. The constant names are the wire names, so renaming a constant changes
 * the JSON format.
 */
package com.albenex.pss.platform;

import com.albenex.pss.platform.changes.Command;
import com.albenex.pss.platform.changes.EnableRecorderadmin;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.platform.changes.KeyAdd;
import com.albenex.pss.platform.changes.KeyRemove;
import com.albenex.pss.platform.changes.PlatformChange;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.platform.changes.UnrecognisedPlatformChange;
import com.albenex.pss.platform.changes.WebServerSettings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.IOException;
import java.util.Arrays;

public enum PlatformChangeType
{
  /**
   * MockPlatformChange has no entry, so a mock change arriving in JSON reads as unrecognised.
   */
  key_add                 (KeyAdd                 .class),
  key_remove              (KeyRemove              .class),
  firmware_upgrade        (FirmwareUpgrade        .class),
  command                 (Command                .class),
  site_settings           (SiteSettings           .class),
  web_server_settings     (WebServerSettings      .class),
  enable_recorderadmin    (EnableRecorderadmin    .class),
  /**
   * Registered under its own name, so JSON already typed unrecognised keeps that type on read.
   */
  unrecognised            (UnrecognisedPlatformChange.class)
  ;
  
  private PlatformChangeType(Class<? extends PlatformChange> class_)
  { this.class_=class_; }
  
  private Class<? extends PlatformChange> class_;
  public Class<? extends PlatformChange> getPlatformChangeClass()
  { return class_; }

  public static TypeAdapterFactory createTypeAdaptorFactory()
  {
    RuntimeTypeAdapterFactory<PlatformChange> factory=RuntimeTypeAdapterFactory.of(PlatformChange.class);
    for(PlatformChangeType t:PlatformChangeType.values())
    { factory.registerSubtype(t.class_,t.name()); }
    // The served factory has no default subtype: a change whose type is not registered is renamed
    // to unrecognised before the factory reads it.
    return new TypeAdapterFactory()
    {
      @Override
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
      {
        TypeAdapter<T> delegate=factory.create(gson,type);
        // The runtime factory returns null for types it does not handle, which tells Gson to try
        // another factory.
        if(delegate==null) return null;
        return new TypeAdapter<T>()
        {
          @Override
          public void write(JsonWriter out, T value) throws IOException
          { delegate.write(out,value); }

          @Override
          public T read(JsonReader in) throws IOException
          {
            // Reading into a tree first lets the type field be inspected and rewritten before the
            // typed read.
            JsonElement json=gson.getAdapter(JsonElement.class).read(in);
            if(json.isJsonObject())
            {
              JsonElement name=json.getAsJsonObject().get("type");
              // For example, {"type":"key_add"} is left alone, while {"type":"reboot"} or an
              // object without a type becomes {"type":"unrecognised"}; JSON values that are not
              // objects reach the delegate unchanged.
              if(name==null || Arrays.stream(values()).noneMatch(t -> t.name().equals(name.getAsString())))
              { json.getAsJsonObject().addProperty("type",unrecognised.name()); }
            }
            return delegate.fromJsonTree(json);
          }
        };
      }
    };
  }
}
