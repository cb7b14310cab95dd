/*
 * Its single override names scheduled_report_email_notification as the one object for the
 * AbstractUpgrader base to add.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddUserEmailNotificationToScheduledReport extends AbstractUpgrader {

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("scheduled_report_email_notification");
    }
}
