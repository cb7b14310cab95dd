/*
 * Holds an eSIM's state, name, eid and error for the external agent API. The state comes from
 * EsimState, while error is a plain String, and equality compares all four fields.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Objects;

public class EsimInfoAdto {

    public enum EsimState {
        unknown,
        not_provisioned,
        provisioning,
        provisioned,
        not_activated
    }

    public static enum EsimProvisionError {
        undock_timeout,
        profile_already_exists,
        scan_timeout,
        download_failed,
        no_network_available,
        network_auth_failed,
        provisioning_timeout,
        generic_error
    };

    public EsimState state;

    public String name;
    public String eid;

    public String error;    // EsimProvisionError

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison makes an instance of a subclass unequal to this class, even when
        // every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        EsimInfoAdto that = (EsimInfoAdto) o;
        // state is an enum, so == is enough, while the Strings go through Objects.equals so that
        // two nulls count as equal.
        return Objects.equals(name, that.name) &&
                state == that.state &&
                Objects.equals(eid, that.eid) &&
                Objects.equals(error, that.error);
    }
}
