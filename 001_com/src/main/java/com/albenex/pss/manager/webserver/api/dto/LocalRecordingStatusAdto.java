/*
 * Recording state for a local device, with the list of active buttons starting empty.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.ArrayList;
import java.util.List;

public class LocalRecordingStatusAdto {
    public boolean recording;
    public boolean userControllable;
    public boolean canSetRecordingProperties;
    public List<String> activeButtons = new ArrayList<>();
}
