/*
 * Two mobile app authentication modes as plain constants with no attached data.
 */
package com.albenex.pss.manager.model.deviceprofile;

public enum MobileAppAuthMode {
    CLIENT_CERTIFICATE, PROXIMITY
}
