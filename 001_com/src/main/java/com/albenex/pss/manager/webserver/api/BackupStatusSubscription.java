/*
 * Relays backup status changes into a feed as events. The backup listener callback stores the
 * newest status and triggers the feed. createEvent later takes that pending status and clears it.
 * The constructor seeds the pending status from the backup logic, so the first event carries the
 * current state.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.BackupStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;

class BackupStatusSubscription extends FeedLogicSubscription
implements PssServerListener.BackupStatusListener {

  private BackupStatusAdto status;

  public BackupStatusSubscription(FeedController feed, Logic logic) {
    super(feed);
    status = logic.backupsLogic().getBackupThreadStatus();
  }


  @Override
  public FeedEventAdto createEvent() {
    // Take-and-clear under the same lock as backupStatusUpdated. Several updates arriving before
    // one createEvent collapse into the latest, and null means nothing is pending.
    synchronized (this) {
      if (status != null) {
        BackupStatusAdto s = status;
        status = null;
        return new FeedEventAdto.BackupStatus(s);
      }
      return null;
    }
  }



  @Override
  public void backupStatusUpdated(BackupStatusAdto status) {
    synchronized (this) {
      this.status = status;
    }
    triggerEvent();
  }
}
