/*
 * Identifies a basestation by its random id and uuid, with a display name kept only for non-local
 * basestations.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.util.StringUtil;

public class BasestationMetadata extends ReferenceableMetadata {
  private int randomId;
  private String uuid;
  private String name;

  protected BasestationMetadata() {
  }

  public BasestationMetadata(Basestation basestation) {
    this.randomId = basestation.getRandomId();
    // A uuid the basestation flags as wrong is dropped, so isSameAs falls back to the random id
    // for it.
    this.uuid = basestation.isWrongUuid() ? null : basestation.getUuid();
    if (!basestation.isLocal()) this.name = basestation.getDisplayName();
  }

  public int getRandomId() {
    return randomId;
  }

  public String getUuid() {
    return uuid;
  }

  public String getDisplayName() {
    return name;
  }

  /**
   * This side's uuid decides the method: if it is set, the uuids are compared; if it is null, only
   * the random ids are compared, even when the other side has a uuid.
   */
  public boolean isSameAs(BasestationMetadata other) {
    if (other == null) return false;
    else if (this.uuid != null)
      return StringUtil.areEqual(this.uuid, other.uuid);
    else
      return this.randomId == other.randomId;
  }
}
