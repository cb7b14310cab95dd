/*
 * Declares device_par_identity and identity_token_sequence as the objects this upgrade adds,
 * through namesOfAddedObjects.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class CreateDeviceParIdentity extends AbstractUpgrader {

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("device_par_identity", "identity_token_sequence");
	}

}
