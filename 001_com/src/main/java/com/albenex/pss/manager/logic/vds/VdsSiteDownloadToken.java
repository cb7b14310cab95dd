/*
 * A CloseOrFinalizeAction around a given Runnable, which only this package can create.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.util.CloseOrFinalizeAction;

public class VdsSiteDownloadToken extends CloseOrFinalizeAction
{
	VdsSiteDownloadToken(Runnable action) {
		super(action);
	}
}
