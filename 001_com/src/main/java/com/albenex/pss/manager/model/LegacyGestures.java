/*
 * Read-only view of four boolean gesture and button behaviour settings.
 */
package com.albenex.pss.manager.model;

public interface LegacyGestures {
    public boolean getSingleButtonRecordControl();
    public boolean getHoldToStopRecording();
    public boolean getBookmarkOnClick();
    public boolean getHideLedsOnHold();
}
