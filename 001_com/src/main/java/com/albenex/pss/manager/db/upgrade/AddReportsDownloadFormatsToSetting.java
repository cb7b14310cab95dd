/*
 * Defaults settings.reports_download_as_zip to D._true() and settings.reports_download_as_csv to
 * D._false(), passing both entries to the SimpleUpgrader base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddReportsDownloadFormatsToSetting extends SimpleUpgrader {
    public AddReportsDownloadFormatsToSetting() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "reports_download_as_zip", D._true()),
              new DefaultValueSet.DefaultValueEntry("settings", "reports_download_as_csv", D._false()));
    }
}
