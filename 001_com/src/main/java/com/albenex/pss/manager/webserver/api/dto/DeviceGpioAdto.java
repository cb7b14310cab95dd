/*
 * Carries one GPIO line's description, state and event severity to the API, and compares two
 * instances by those three values.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.tvm.TvmEventSeverity;
import com.albenex.pss.util.ObjectUtil;

public class DeviceGpioAdto {
    public String description;
    public String state;
    public TvmEventSeverity severity;

    public DeviceGpioAdto() {}

    public DeviceGpioAdto(final String description, final String state, final TvmEventSeverity severity) {
        this.description = description;
        this.state = state;
        this.severity = severity;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof DeviceGpioAdto o)) {
            return false;
        }

        // Description and state are compared with ObjectUtil.areEqual, while severity uses ==
        // because enum constants are single instances.
        return ObjectUtil.areEqual(o.description, this.description) && ObjectUtil.areEqual(o.state, this.state) && o.severity == this.severity;
    }

    @Override
    public String toString() {
        return "gpio [" + description + ", " + state + ", " + severity + "]";
    }
}
