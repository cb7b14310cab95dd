/*
 * Reports the scheduled_report_email_notification join table as a removed object only while the
 * schema being upgraded from still has it. Otherwise the base upgrader's removed-object list is
 * returned unchanged.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class RemoveUserEmailNotificationFromScheduledReport
    extends AbstractUpgrader
{
    private static final String NOTIFICATION_JOIN_TABLE = "scheduled_report_email_notification";

    @Override
    public String[] getNamesOfRemovedObjects()
    {
        if ( oldSettingsHasUserEmailNotification() )
        {
            return namesOfRemovedObjects( NOTIFICATION_JOIN_TABLE );
        }
        return super.getNamesOfRemovedObjects();
    }

    private boolean oldSettingsHasUserEmailNotification()
    {
        // A missing table gives null here, so nothing is reported as removed.
        return oldSchema.getTables().get( NOTIFICATION_JOIN_TABLE ) != null;
    }
}
