/*
 * Holds a certificate distinguished name as raw text plus its parsed attributes. toString prefers
 * the raw text and rebuilds an "CN=..., O=..." string only when raw is absent. equals and
 * compareTo use the parsed attributes, and compareTo falls back to the raw text when there is no
 * common name.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.ObjectUtil;

@SuppressWarnings("unused")
public class VmCertificateDistinguishedNameAdto implements Comparable<VmCertificateDistinguishedNameAdto>{
    public String raw;
    public String commonName;
    public String org;
    public String orgUnit;
    public String email;
    public String locality;
    public String state;
    public String country;

    @Override
    public String toString() {
        if(raw != null){
            return raw;
        } else {
            // CN is always written first, and each other attribute is added only when non-null;
            // commonName "srv" with country "GB" gives "CN=srv, C=GB".
            StringBuilder sb = new StringBuilder();
            sb.append("CN=").append(commonName);
            if(org != null){
                sb.append(", O=").append(org);
            }
            if(orgUnit != null){
                sb.append(", OU=").append(orgUnit);
            }
            if(email != null){
                sb.append(", E=").append(email);
            }
            if(locality != null){
                sb.append(", L=").append(locality);
            }
            if(state != null){
                sb.append(", S=").append(state);
            }
            if(country != null){
                sb.append(", C=").append(country);
            }
            return sb.toString();
        }
    }

    /**
     * Equality compares the seven parsed attributes null-safely and ignores raw, so two names with
     * different raw text but the same attributes are equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VmCertificateDistinguishedNameAdto that = (VmCertificateDistinguishedNameAdto) o;

        if(! ObjectUtil.areEqual(commonName, that.commonName)) return false;
        if(! ObjectUtil.areEqual(org, that.org)) return false;
        if(! ObjectUtil.areEqual(orgUnit, that.orgUnit)) return false;
        if(! ObjectUtil.areEqual(email, that.email)) return false;
        if(! ObjectUtil.areEqual(locality, that.locality)) return false;
        if(! ObjectUtil.areEqual(state, that.state)) return false;
        return ObjectUtil.areEqual(country, that.country);
    }

    @Override
    public int compareTo(VmCertificateDistinguishedNameAdto other) {
        // A name with a common name sorts before one without. When this name has no common name,
        // the raw strings are compared instead.
        if (commonName != null){
            if (other.commonName == null){
                return -1;
            } else {
                return commonName.compareTo(other.commonName);
            }
        } else {
            return raw.compareTo(other.raw);
        }
    }
}
