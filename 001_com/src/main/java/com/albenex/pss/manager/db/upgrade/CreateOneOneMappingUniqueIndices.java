/*
 * Returns the four tables certificate, device_image, language_pack and computer_analysis_job as
 * this upgrade's unique-nullable changed tables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class CreateOneOneMappingUniqueIndices extends AbstractUpgrader {

	@Override
	public String[] getNamesOfUniqueNullableChangedTables() {
		return new String[] { "certificate", "device_image", "language_pack", "computer_analysis_job" };
	}
}
