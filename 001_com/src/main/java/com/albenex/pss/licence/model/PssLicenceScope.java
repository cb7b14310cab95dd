package com.albenex.pss.licence.model;

import java.util.Date;
import java.util.List;

/**
 * A list of conditions the producing server must meet.
 */
public class PssLicenceScope {

    // Scope levels; a version 1.10 PSS server doesn't know what a CONNECT type is, so wouldn't understand a license targeted at that type!
    public static final int FIRST_VERSION_LEVEL = 1;
    /**
     * Level 2 licences may carry the CONNECT type. A server that only understands level 1 cannot
     * interpret them.
     */
    public static final int CONNECT_VERSION_LEVEL = 2;
    public static final int CURRENT_SCOPE_LEVEL = CONNECT_VERSION_LEVEL;

    public Integer level;

    public List<String> hardwareIds;

    public List<String> publicWebAddresses;

    public String customerName;

    public List<String> basestationIds;

    public Date startDate;
    public Date expiryDate;
    /**
     * Number of days the licence is valid for.
     */
    public Integer validForDays;

    public List<String> platformSerials;

    public Boolean dev;

    /**
     * An empty list counts the same as no web address scope.
     */
    public boolean hasWebAddressScope() {
        return (this.publicWebAddresses!=null && !this.publicWebAddresses.isEmpty());
    }

}
