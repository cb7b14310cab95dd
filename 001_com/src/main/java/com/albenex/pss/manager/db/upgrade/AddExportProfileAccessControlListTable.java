/*
 * Adds no columns and only reports export_profile_acl as an added object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddExportProfileAccessControlListTable extends AbstractUpgrader {

  @Override
  public String[] getNamesOfAddedObjects() {
    return super.namesOfAddedObjects("export_profile_acl");
  }

}
