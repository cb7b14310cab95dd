/*
 * Holds uploaded certificate bytes in the HTTP session under a random upload id and unlocks them
 * with a passphrase. An upload stores the raw bytes under "cert-locked-" plus the id and
 * immediately tries an empty passphrase. A successful unlock stores the certificate under
 * "cert-unlocked-" plus the id, which getUploadedCert reads later. Upload, unlock and fetch must
 * therefore use the same session and the same id.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

public class CertificateResourceUtil {

    /**
     * If the empty-passphrase attempt throws PssWebApplicationException, only the id is returned,
     * with isLocked true, so the client can call unlockCertificate with the real passphrase. The
     * locked bytes stay in the session in both cases.
     */
    public static SSLDetailAdto uploadCertificate(byte[] cert, HttpServletRequest request) {
        String uploadId = StringUtil.generateSecureRandom(8);
        request.getSession().setAttribute("cert-locked-" + uploadId, cert);
        try {
            SSLDetailAdto sslDetail = unlockCertificate("", uploadId, request);
            sslDetail.uploadId = uploadId;
            sslDetail.isLocked = false;
            return sslDetail;
        } catch (PssWebApplicationException e) {
            SSLDetailAdto lockedSslDetail = new SSLDetailAdto();
            lockedSslDetail.uploadId = uploadId;
            lockedSslDetail.isLocked = true;
            return lockedSslDetail;
        }
    }

    public static SSLDetailAdto unlockCertificate(String passphrase, @PathParam("uploadId") String uploadId,
            HttpServletRequest request) {
        return unlockCertificate(passphrase, uploadId, request, false);
    }

    /**
     * Throws BAD_REQUEST with "errorLockedCertificateNotFound" when this session has no upload
     * under the id, and with "errorUnlockingCertificate" when SSLUtil returns null. passphrase
     * must not be null, since toCharArray is called on it.
     */
    public static SSLDetailAdto unlockCertificate(String passphrase, @PathParam("uploadId") String uploadId,
            HttpServletRequest request, boolean allowCertAlias) {

        HttpSession session = request.getSession();
        byte[] cert = (byte[]) session.getAttribute("cert-locked-" + uploadId);
        if (cert == null) {
            throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorLockedCertificateNotFound");
        }

        char[] pass = passphrase.toCharArray();
        VdsCertificate certificate = SSLUtil.unlockCertificate(cert, pass, allowCertAlias);
        if (certificate == null) {
            throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorUnlockingCertificate");
        }

        // The certificate is stored before returning so that getUploadedCert can find it. The
        // returned DTO comes from a second SSLUtil call on the same bytes and passphrase.
        session.setAttribute("cert-unlocked-" + uploadId, certificate);
        return SSLUtil.loadCertificate(cert, pass, allowCertAlias);
    }

    /**
     * Returns null until an unlock has succeeded for this id in this session.
     */
    public static VdsCertificate getUploadedCert(HttpServletRequest request, String uploadId) {
        return (VdsCertificate) request.getSession().getAttribute("cert-unlocked-" + uploadId);
    }

}
