/*
 * Purge task that asks the logic object to remove unused attachments under the current deletion
 * policy, acting as the system session.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;

public class BackgroundAttachedFilesPurger implements DeletionThread.BackgroundPurgeTask {
	
	private Logic logic;
	
	public BackgroundAttachedFilesPurger(Logic logic) {
		this.logic = logic;
	}
	@Override
	public boolean purge(long timeLimit) throws InterruptedException {
		DeletionThreadFailWarning warning = logic.cleanupUnusedAttachments(logic.settingsLogic().getSettings().getDeletionPolicy(), AuditSession.SYSTEM);
		if (warning != null) {
			logic.addWarning(warning);
			return false;
		} else {
			return true;
		}
	}
	
}
