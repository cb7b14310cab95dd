/*
 * Adds an incident clip tracking flag to export_profile, whose default comes from D._false(). It
 * also adds an export_status column to incident_video_clip.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportProfileIncidentClipTracking extends SimpleUpgrader {
  public AddExportProfileIncidentClipTracking() {
    // The export_status default is the ordinal of TrackedExportStatus.NO, so that enum's constant
    // order must not change.
    super(new DefaultValueEntry("export_profile", "incident_clip_export_tracking", D._false()),
          new DefaultValueEntry("incident_video_clip", "export_status", TrackedExportStatus.NO.ordinal()));
    }
}
