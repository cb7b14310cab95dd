/*
 * Holds a deserialised licence's id, licensee, scope and grant; call fixupAfterDeserialize after
 * deserialising so the grant gains its implied grants.
 */
package com.albenex.pss.licence.model;

import java.util.Date;

public class PssLicence {

    public String id;
    public Date creationDate;
	public PssLicenceLicensee licensee;
    public PssLicenceScope scope;
    public PssLicenceGrant grant;
    public String issuedBy;

    /**
     * The limit is 1024*1024 = 1,048,576 bytes.
     */
    public static final int MAX_LICENSE_FILE_SIZE_IN_BYTES = 1024*1024; // 1MB

    /** Do any fixup after deserialisation */
    public void fixupAfterDeserialize() {
        if (this.grant != null) {
            // This may add the "incidents" feature and set the asset import user capacity to
            // unlimited when none is given.
            this.grant.applyImplicitGrants();
        }
    }

}
