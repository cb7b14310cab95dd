package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.ObjectUtil;

import java.util.Date;

/**
 * Certificate summary; equals compares only validity dates and subject/issuer, ignoring uploadId
 * and isLocked.
 */
public class SSLDetailAdto {
    public Date validFrom;
    public Date validTo;
    public SSLEntityAdto subject;
    public SSLEntityAdto issuer;
    public String uploadId; // Used if a certificate file has been uploaded and is awaiting an unlock call with the passphrase.
    public boolean isLocked;

    /**
     * hashCode is not overridden to match, so these objects do not work reliably as hash keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SSLDetailAdto that = (SSLDetailAdto) o;
        return ObjectUtil.areEqual(validFrom, that.validFrom) &&
                ObjectUtil.areEqual(validTo, that.validTo) &&
                ObjectUtil.areEqual(subject, that.subject) &&
                ObjectUtil.areEqual(issuer, that.issuer);
    }
}
