/*
 * Exposes how the dashboard and search video lists are displayed and sorted. The values are copied
 * from the system Settings, together with the read-only state that the base settings class
 * receives.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VideoFileSortOrder;

public class VideoListSettingsAdto extends BaseSettingsAdto {

    public Settings.VideoDisplayMode dashboardVideoDisplayMode;
    public VideoFileSortOrder dashboardVideoOrderByMode;
    public Settings.VideoDisplayMode searchVideoDisplayMode;
    public VideoFileSortOrder searchVideoOrderByMode;

    /**
     * Each of the four values is read once through its getter, so the object is a snapshot taken
     * at construction.
     */
    public VideoListSettingsAdto(Settings systemSettings, boolean readOnly) {
        super(systemSettings, readOnly);
        this.dashboardVideoDisplayMode = systemSettings.getDashboardVideoDisplayMode();
        this.dashboardVideoOrderByMode = systemSettings.getDashboardVideoOrderByMode();
        this.searchVideoDisplayMode = systemSettings.getSearchVideoDisplayMode();
        this.searchVideoOrderByMode = systemSettings.getSearchVideoOrderByMode();
    }
}
