/*
 * Adds two pss_user defaults: an entry from DefaultValueEntry.newUuid for analytics_tracking_id,
 * and NotSpecified's ordinal for analytics_enrolment_state. The second ties stored values to the
 * declaration order of AnalyticsEnrolmentState.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAnalyticsTrackingToUser extends SimpleUpgrader {

    public AddAnalyticsTrackingToUser() {
        super(
                DefaultValueSet.DefaultValueEntry.newUuid("pss_user", "analytics_tracking_id"),
                new DefaultValueSet.DefaultValueEntry(
                        "pss_user",
                        "analytics_enrolment_state",
                        AnalyticsEnrolmentState.NotSpecified.ordinal()
                )
        );
    }
}
