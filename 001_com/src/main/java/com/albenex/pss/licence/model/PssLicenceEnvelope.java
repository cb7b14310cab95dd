package com.albenex.pss.licence.model;

import com.albenex.pss.util.jose.JwsJson;

/**
 * Envelope used for serialisation of a signed licence.
 */
public class PssLicenceEnvelope extends JwsJson {

    public String licenceId;
    public String createdBy;
    /**
     * The other envelope fields are not said to be signed either, so values worth trusting should
     * be read from the verified payload.
     */
    public String createdDate; // N.B. not signed so must not be considered authentic

    public String licensee;

    public String expiryDate;

    public String notes;

    public String extra;

    public PssLicenceEnvelope() {
        // The value 1 is passed to JwsJson and its meaning is not shown here.
        super(1);
    }

}
