/*
 * A static helper that turns a possibly null operator name into display text, using the localized
 * unknown-operator label when the name is null.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;

public class DeviceOperatorNames {
    private DeviceOperatorNames() {

    }

    public static String toString(String operatorName, UiBundle.Accessor ui) {
        if (operatorName == null) {
            return ui.getString(UiBundle.Key.UnknownDeviceOperatorName);
        } else {
            return operatorName;
        }
    }
}
