/*
 * Exposes web-server endpoints under /web-server, readable by callers with
 * WEB_SERVER_SETTINGS_VIEW; the upload and unlock endpoints also require WEB_SERVER_SETTINGS_EDIT.
 * Read endpoints resolve a host name to an IP address, wrap the web server controller's connectors
 * as SSL info, and delegate public-address guessing to VdsServerUtil. Certificate uploads keep
 * their bytes in the caller's HTTP session under a generated upload id, which the returned detail
 * carries so later requests can refer to it. Generic uploads and passphrase unlocking are handed
 * to CertificateResourceUtil along with the current request, so that code can reach the same
 * session.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.manager.util.CertificateResourceUtil;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.manager.webserver.api.dto.WebServerSslInfoAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import org.springframework.stereotype.Controller;

@Controller
@Path("/web-server")
@PssPermissionRequired(PssPermission.WEB_SERVER_SETTINGS_VIEW)
public class WebServerResource extends PssRootResource {
	
	/**
	 * Response body holding one address; it stays null when no address is found or resolved.
	 */
	public static class HostAdto {
		public String address;
	}
	
	@GET
	@Path("/resolve-host")
	public HostAdto resolveHost(@QueryParam("host") String host) {
		HostAdto adto = new HostAdto();
		// A null or empty host skips the lookup, and the caller gets a HostAdto whose address is
		// null.
		if (StringUtil.isNotEmpty(host)) {
			try {
				// getByName accepts either an IP literal or a host name; an unknown name throws
				// and leaves the address null.
				InetAddress address = InetAddress.getByName(host);
				if (address != null) {
					adto.address = address.getHostAddress();
				}
			} catch (UnknownHostException e) {
				// Purposely ignoring exception and returning empty address
			}
		}
		
		return adto;
	}
	
	@GET
	@Path("/ssl-info")	
	public WebServerSslInfoAdto getSslInfo() throws IOException {
		// The web server controller's current connectors are wrapped as they are, so this reports
		// live connector state rather than saved settings.
		return new WebServerSslInfoAdto(getLogic().getWebServerController().getConnectors());
	}
	
	
	@GET
	@Path("/guess-public-address")
	public HostAdto guessPublicAddress(@QueryParam("listenHost") String listenHost) {
		HostAdto adto = new HostAdto();
		adto.address = VdsServerUtil.guessPublicHost(listenHost);
		return adto;
	}
	
	@POST
	@Path("/certificate/client/upload")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@PssPermissionRequired(value = PssPermission.WEB_SERVER_SETTINGS_EDIT)
	public SSLDetailAdto uploadClientCertificate(byte[] cert) {
		try {
			// A null detail gets the same 400 "errorUnlockingCertificate" response as a
			// GeneralSecurityException from decoding, so the client sees one error for both.
			SSLDetailAdto sslDetail = SSLUtil.getCertificateDetails(CertificateUtil.decodeCert(cert));
			if (sslDetail == null) {
				throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorUnlockingCertificate");
			}

			// The id links the session entry below to the returned detail; the client must send it
			// back to refer to this upload.
			String uploadId = StringUtil.generateSecureRandom(8);
			sslDetail.uploadId = uploadId;

			// The raw uploaded bytes are stored, not the decoded certificate, under the key
			// "client-cert-" plus the id.
			request.getSession().setAttribute(
					"client-cert-" + uploadId, cert);

			return sslDetail;
		} catch (GeneralSecurityException e) {
			throw new PssWebApplicationException(Response.Status.BAD_REQUEST,
					"errorUnlockingCertificate");
		}
	}
	
	@POST
	@Path("/certificate/upload")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@PssPermissionRequired(value = PssPermission.WEB_SERVER_SETTINGS_EDIT)
	public SSLDetailAdto uploadCertificate(byte[] cert) {
		// The request is passed so the helper can keep the upload in the session for a later
		// unlock or save.
		return CertificateResourceUtil.uploadCertificate(cert, request);
	}

	@POST
	@Path("/certificate/unlock/{uploadId}")
	@PssPermissionRequired(value = PssPermission.WEB_SERVER_SETTINGS_EDIT)
	public SSLDetailAdto unlockCertificate(String passphrase, @PathParam("uploadId") String uploadId) {
		// The passphrase comes from the request body, and the upload id from the path, naming an
		// earlier upload in this session.
		return CertificateResourceUtil.unlockCertificate(passphrase, uploadId, request);
	}



}
