/*
 * Holds the name fields of a certificate subject or issuer: email, uid and six name parts. equals
 * compares all eight fields pairwise through ObjectUtil.areEqual.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.ObjectUtil;

public class SSLEntityAdto {
    public String email;
    public String uid;

    public String commonName;
    public String orgUnit;
    public String org;
    public String locality;
    public String state;
    public String country;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SSLEntityAdto that = (SSLEntityAdto) o;
        return ObjectUtil.areEqual(email, that.email) &&
                ObjectUtil.areEqual(uid, that.uid) &&
                ObjectUtil.areEqual(commonName, that.commonName) &&
                ObjectUtil.areEqual(orgUnit, that.orgUnit) &&
                ObjectUtil.areEqual(org, that.org) &&
                ObjectUtil.areEqual(locality, that.locality) &&
                ObjectUtil.areEqual(state, that.state) &&
                ObjectUtil.areEqual(country, that.country);
    }

    /**
     * The text form lists the email and the six name parts with short labels such as CN and OU,
     * but leaves out uid.
     */
    @Override
    public String toString() {
        return "SSLEntityAdto [EMAIL=" + email + ", CN=" + commonName + ", OU=" + orgUnit + ", O=" + org
                + ", L=" + locality + ", ST=" + state + ", C=" + country + "]";
    }
}
