/*
 * Gives settings.pendo_analytics_site_enrolment_state a default of
 * AnalyticsEnrolmentState.NotSpecified's ordinal. Reordering that enum's constants would change
 * what the stored number means.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAdminAnalyticsEnrolmentState extends SimpleUpgrader {

    public AddAdminAnalyticsEnrolmentState() {
        super(
                new DefaultValueSet.DefaultValueEntry(
                        "settings",
                        "pendo_analytics_site_enrolment_state",
                        AnalyticsEnrolmentState.NotSpecified.ordinal()
                )
        );
    }
}
