package com.albenex.pss.importer.model;

import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Where an import profile polls a call recording server (CRS) for new recordings, and how often.
 * Part of the profile's XML and JSON.
 */
public class CRSPollerConfig implements Serializable {

    /**
     * The value is fixed so that earlier serialized forms stay readable. Changing it breaks them.
     */
    private static final long serialVersionUID = -5187263359270386124L;

    /** Base address of the server, e.g. https://crs.example:8443 */
    @XmlElement
    public String host;

    /** Time between polls, in pollingFrequencyUnit; unset means the service default. */
    @XmlElement
    public Integer pollingFrequency;

    /**
     * This unit goes with pollingFrequency; for example, 5 with MINUTES polls every five minutes.
     */
    @XmlElement
    public TimeUnit pollingFrequencyUnit;

    public String getHost() {
        return host;
    }

    public Integer getPollingFrequency() {
        return pollingFrequency;
    }

    public TimeUnit getPollingFrequencyUnit() {
        return pollingFrequencyUnit;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CRSPollerConfig other = (CRSPollerConfig) obj;
        // equals looks at the same three fields as hashCode. The unit is an enum, so it is
        // compared by identity.
        return StringUtil.areEqual(host, other.host)
            && ObjectUtil.areEqual(pollingFrequency, other.pollingFrequency)
            && pollingFrequencyUnit == other.pollingFrequencyUnit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, pollingFrequency, pollingFrequencyUnit);
    }
}
