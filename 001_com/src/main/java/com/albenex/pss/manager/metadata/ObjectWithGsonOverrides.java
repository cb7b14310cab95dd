/*
 * Base type with a transient overrides string, which Gson's default field handling skips.
 */
package com.albenex.pss.manager.metadata;

public abstract class ObjectWithGsonOverrides {
  public transient String overrides;
}
