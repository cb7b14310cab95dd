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
import com.google.gson.TypeAdapterFactory;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

/**
 * Maps JSON type names to change classes; the constant name is the wire name, so renaming a
 * constant breaks existing requests. MockPlatformChange has no wire name and can only be built in
 * code.
 */
public enum PlatformChangeType
{
  key_add                 (KeyAdd                 .class),
  key_remove              (KeyRemove              .class),
  firmware_upgrade        (FirmwareUpgrade        .class),
  command                 (Command                .class),
  site_settings           (SiteSettings           .class),
  web_server_settings     (WebServerSettings      .class),
  enable_recorderadmin    (EnableRecorderadmin    .class),
  unrecognised            (UnrecognisedPlatformChange.class)
  ;
  
  private PlatformChangeType(Class<? extends PlatformChange> class_)
  { this.class_=class_; }
  
  private Class<? extends PlatformChange> class_;
  public Class<? extends PlatformChange> getPlatformChangeClass()
  { return class_; }

  public static TypeAdapterFactory createTypeAdaptorFactory()
  {
    // Subtypes that are not registered deserialise as UnrecognisedPlatformChange, and the
    // dispatcher then fails or skips them.
    RuntimeTypeAdapterFactory<PlatformChange> factory=RuntimeTypeAdapterFactory.of(PlatformChange.class,UnrecognisedPlatformChange.class);
    for(PlatformChangeType t:PlatformChangeType.values())
    { factory.registerSubtype(t.class_,t.name()); }
    return factory;
  }
}
