/*
 * Four mobile app types as plain constants, with NONE declared first.
 */
package com.albenex.pss.manager.model.deviceprofile;

public enum MobileAppType {
    NONE, 
    COMPANION_APP,
    SMART_CONTROL,
    SMART_CONTROL_2
}
