/*
 * Reads and updates the web server settings: listen addresses, public addresses and their
 * certificates. GET builds a DTO from the stored settings, adding a read-only flag for callers
 * without edit permission and a licensing-impact flag. PUT first validates the whole
 * listen-address and public-address lists. It then converts each DTO into model config, resolving
 * every listen address's certificate from the stored settings or from an unlocked upload in the
 * session, and auditing any change. Finally it clears the session's certificate uploads and
 * returns the settings freshly read. A separate endpoint streams the boundary service's core
 * certificate chain as a file download.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.boundary.api.BoundaryServiceClient;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.audit.VdsCertificateChangeAuditHandler;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.SecureProtocolPolicy;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.WebServerConfig.AddressFunction;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.manager.webserver.api.dto.ListenAddressConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.ListenAddressConfigAdto.CertificateStatus;
import com.albenex.pss.manager.webserver.api.dto.PublicAddressConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.WebServerSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;

import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

@PssPermissionRequired(PssPermission.WEB_SERVER_SETTINGS_VIEW)
public class WebServerSettingsResource extends PssSubResource {
	
	private static final Log LOG = Log.makeLog();

	protected WebServerSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}
	
	@GET
	public WebServerSettingsAdto getWebServerSettings() {
		// whether changing the public address configuration would affect licencing
		boolean licenceHasWebAddressScope = getLogic().licenceLogic().willChangingPublicAddressAffectLicencing();
		// The second argument is true when the caller lacks WEB_SERVER_SETTINGS_EDIT, so the same
		// DTO is served to viewers and editors.
		return new WebServerSettingsAdto(getLogic().getSettings().get(), !hasPermission(PssPermission.WEB_SERVER_SETTINGS_EDIT), licenceHasWebAddressScope);
	}	
	
	@PUT
	@PssPermissionRequired(PssPermission.WEB_SERVER_SETTINGS_EDIT)
	public WebServerSettingsAdto setWebServerSettings(final WebServerSettingsAdto adto) {
		// A missing body is rejected before any settings update starts.
		if (adto == null) {
			throw noData();
		}
		
		// Conversion runs inside the update callback, so a validation failure thrown by
		// sanitizeWebServerConfigFromDto aborts it; the central-manager flag is set before the
		// server settings are replaced.
		SettingsResource.updateSettings(this, adto, settings -> {
			settings.setVdsCentralManager(adto.webServerUseCentralVideoManager);
			settings.updateVdsServerSettings(sanitizeWebServerConfigFromDto(adto), adto.webServerUseWebSocketFeeds);
		});
		
		// The settings are read back rather than the input echoed, so the response shows what was
		// stored.
		return getWebServerSettings();
	}
	
	@GET
	@Path("download-certificate")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@PssPermissionRequired(PssPermission.WEB_SERVER_SETTINGS_VIEW)
	public Response getBSCertificate() {
		
		// Readiness is checked first so a boundary service that has not started gives
		// "errorBoundaryServiceNotStarted" instead of a failed download.
		if(!this.getLogic().gridLogic().coreLogic().activeCoreLogic().hasReadyBoundaryService()) {
			throw new PssWebApplicationException("errorBoundaryServiceNotStarted");
		}
		
		
		BoundaryServiceClient boundaryServiceClient = this.getLogic().gridLogic().coreLogic()
		.getBoundaryService().getClient();

		
		// Any exception while downloading is logged and falls through to the generic download
		// error thrown below.
		try {
			InputStream stream = boundaryServiceClient.downloadCoreCertificate();
			return createFileDownloadResponse(stream, "WGDeviceCA-chain.crt", null);
		}
		catch(Exception e) {
			LOG.error(e, "Unable to retrieve certificate: " + e.getMessage());
		}
		
		throw new PssWebApplicationException("errorBoundaryServiceCertDownload");
	}	

	WebServerConfig sanitizeWebServerConfigFromDto(WebServerSettingsAdto adto) {
		// A null DTO yields an empty config with no listen or public addresses.
		WebServerConfig webServerConfig = WebServerConfig.getEmpty();
		if (adto != null) {
			// Both lists are validated in full before any conversion, so bad input is rejected
			// before any certificate is audited or trust anchor updated.
			validateListenAddressConfig(adto.listenAddresses);
			
			validatePublicAddressConfig(adto.publicAddresses);

			HttpSession session = getResourceContext().getHttpRequest().getSession();
			
			// Conversion runs in list order, and each call may audit a certificate change and
			// update the trust-root manager as it goes.
			adto.listenAddresses.forEach(listenAddressConfig -> webServerConfig.listenAddresses
					.add(sanitizeListenAddressConfigFromDtos(listenAddressConfig, session)));
			adto.publicAddresses.forEach(publicAddressConfig -> webServerConfig.publicAddresses
					.add(sanitizePublicAddressConfigFromDtos(publicAddressConfig)));
			
			
			// clear session certificate data
			Enumeration<String> attrs = session.getAttributeNames();
			if (attrs != null) {
				String attr;
				while (attrs.hasMoreElements()) {
					attr = attrs.nextElement();
					if (attr.startsWith("cert-locked")
							|| attr.startsWith("cert-unlocked")) {
						session.removeAttribute(attr);
					}
				}
			}			
		}
		return webServerConfig;
	}
	
	private ListenAddressConfig sanitizeListenAddressConfigFromDtos(ListenAddressConfigAdto listenAddressConfigAdto,  HttpSession session) {
		// A null entry fails with IllegalArgumentException, not a 400 response.
		if (listenAddressConfigAdto == null) {
			throw new IllegalArgumentException("listen address config cannot be null");
		}
		
		boolean isEmapi = isEmapi(listenAddressConfigAdto);
		
		// Process certificate
		VdsCertificate certificate = processCertificate(listenAddressConfigAdto, session);
		// An EMAPI-only address without certificate forwarding always gets SSL. For example,
		// useSsl=false with forwarding off stores true, while forwarding on keeps the DTO's value.
		boolean useSsl = listenAddressConfigAdto.useSsl || (isEmapi && !listenAddressConfigAdto.useCertificateForwarding);
		
		// The DTO id is reused, so existing addresses keep their identity; processCertificate has
		// already rejected ids that are not in the stored config.
		ListenAddressConfig listenAddressConfig = ListenAddressConfig.create(listenAddressConfigAdto.id);
		listenAddressConfig.functions = sanitiseFunctions(listenAddressConfigAdto.functions);
		listenAddressConfig.host = StringUtil.trimToNull(listenAddressConfigAdto.host);
		listenAddressConfig.port = listenAddressConfigAdto.port;
		listenAddressConfig.useSsl = useSsl;
		// A null policy is stored as PROVIDER_DEFAULT.
		listenAddressConfig.secureProtocolPolicy = sanitizeSecureProtocolPolicy(listenAddressConfigAdto.secureProtocolPolicy);
		listenAddressConfig.certificate = certificate;
		listenAddressConfig.useCertificateForwarding = listenAddressConfigAdto.useCertificateForwarding;
		listenAddressConfig.crlCheck = listenAddressConfigAdto.crlCheck;
		return listenAddressConfig;
	}
	
	private static void validateListenAddressConfig(List<ListenAddressConfigAdto> listenAddresses) {
		// At least one listen address is required.
		if (listenAddresses.isEmpty()) {
			throw badRequest("No listen address");
		}
		
		// Each port may be used once across all listen addresses. Two entries on 8443 fail on the
		// second add with "duplicate listen address port".
		Set<Integer> ports = new HashSet<>();
		boolean hasWebFunction = false;
		boolean hasEmapiFunction = false;
		for (ListenAddressConfigAdto listenAddress : listenAddresses) {
			if (!NumberUtil.isValidPort(listenAddress.port)) {
				throw badRequest("Invalid listen address port");
			}
			if (!ports.add(listenAddress.port)) {
				throw badRequest("duplicate listen address port");
			}
			
			// The host is optional, but when given it must be an IPv4 literal, not a name.
			if (StringUtil.isNotEmpty(listenAddress.host) && !Ipv4Util.isIPv4Address(listenAddress.host)) {
				throw badRequest("invalid listen address host");
			}
			
			// Every address needs at least one function, none of them null, and PRIVATE is not
			// accepted from clients.
			if (listenAddress.functions.isEmpty() || listenAddress.functions.stream().anyMatch(Objects::isNull) 
					|| listenAddress.functions.contains(AddressFunction.PRIVATE)) {
				throw badRequest("invalid listen address function");
			}
			
			if (listenAddress.functions.contains(AddressFunction.WEB)) {
				hasWebFunction = true;
			}
			
			// EMAPI rules: at most one such address, no other functions on it, SSL or certificate
			// forwarding enabled, and the TLS policy unset or PROVIDER_DEFAULT.
			if (listenAddress.functions.contains(AddressFunction.EMAPI)) {
				if (hasEmapiFunction) {
					throw badRequest("too many EMAPI listen addresses");
				} else if (listenAddress.functions.size() > 1) {
					throw badRequest("EMAPI address cannot have other functions");
				} else if (!listenAddress.useSsl && !listenAddress.useCertificateForwarding) {
					throw badRequest("EMAPI listen address must have SSL or certificate forwarding enabled");
				} else if (listenAddress.secureProtocolPolicy != null && listenAddress.secureProtocolPolicy != SecureProtocolPolicy.PROVIDER_DEFAULT) {
					throw badRequest("EMAPI listen address does not support configuring TLS protocols");
				}
				
				hasEmapiFunction = true;
			}
			
			// A client-certificate-auth address must serve that function alone and must use SSL.
			if (listenAddress.functions.contains(AddressFunction.CLIENT_CERT_AUTH)) {
				if (listenAddress.functions.size() > 1) {
					throw badRequest("Client certificate authenticated users address cannot have other functions");
				} else if (!listenAddress.useSsl) {
					throw badRequest("client certificate authenticated users listen address must have SSL enabled");
				} 
			}
		}
		
		// Checked after the loop: at least one address must carry WEB.
		if (!hasWebFunction) {
			throw badRequest("No web listen address");
		}
	}
	
	 /**
	  * True only when the function set is exactly {EMAPI}; a null address gives false.
	  */
	 private static boolean isEmapi(ListenAddressConfigAdto address) {
			// Server wise only single emapi listen address supported.
			return address != null && address.functions.size() == 1 && address.functions.contains(AddressFunction.EMAPI);
	}

	private void validatePublicAddressConfig(List<PublicAddressConfigAdto> publicAddresses) {
		// Public addresses are optional, so an empty list passes.
		if (publicAddresses.isEmpty()) {
			return;
		}
		
		publicAddresses.forEach(publicAddressConfigAdto  -> {
			// The URL must be non-empty, contain a dot and pass UriUtil's base-URL check.
			if (StringUtil.isEmpty(publicAddressConfigAdto.url) 
					|| !publicAddressConfigAdto.url.contains(".")
					|| !UriUtil.isBaseUrlValid(publicAddressConfigAdto.url)) {
				throw badRequest("invalid public address");
			}
			
			if (publicAddressConfigAdto.functions.isEmpty() || publicAddressConfigAdto.functions.stream().anyMatch(Objects::isNull) 
					|| publicAddressConfigAdto.functions.contains(AddressFunction.PRIVATE)) {
				throw badRequest("invalid public address function");
			} else if (publicAddressConfigAdto.functions.contains(AddressFunction.EMAPI) && !publicAddressConfigAdto.url.toLowerCase().startsWith("https")) {
				throw badRequest("EMAPI public address must be a https address");
			} else if (publicAddressConfigAdto.functions.contains(AddressFunction.CLIENT_CERT_AUTH) && !publicAddressConfigAdto.url.toLowerCase().startsWith("https")) {
				throw badRequest("Client certificate authenticated user public address must be an https address");
			}
		});
		
		// Each function may belong to at most one public address.
		if (!areFunctionsDisjoint(publicAddresses)) {
			throw badRequest("functions associated with more than one public address");
		}
	}
	
	/**
	 * Starts with every function and removes each address's functions in turn; an address fails if
	 * a function is already gone. For example, A {WEB} then B {WEB, EMAPI} fails at B because WEB
	 * was taken, and allMatch stops there.
	 */
	static boolean areFunctionsDisjoint(List<PublicAddressConfigAdto> publicAddresses) {
		// check to see publicAddress functions are disjoint
		EnumSet<AddressFunction>  functions = EnumSet.allOf(AddressFunction.class);
		return publicAddresses.stream().allMatch(pa -> {
			if (!functions.containsAll(pa.functions)) {
				// contains duplicate  functions
				return false;
			}
			
			functions.removeAll(pa.functions);
			return true;
		});
	}
	
	private PublicAddressConfig sanitizePublicAddressConfigFromDtos(PublicAddressConfigAdto publicAddressConfigAdto) {
		PublicAddressConfig publicAddressConfig = PublicAddressConfig.create(publicAddressConfigAdto.id);
		publicAddressConfig.functions = sanitiseFunctions(publicAddressConfigAdto.functions);
		publicAddressConfig.url = publicAddressConfigAdto.url;		
		return publicAddressConfig;
	}

	Set<AddressFunction> sanitiseFunctions(Collection<AddressFunction> functions) {
		// A null collection becomes an empty set; otherwise the model gets its own EnumSet copy
		// rather than the DTO's collection.
		return functions != null ? EnumSet.copyOf(functions) : EnumSet.noneOf(AddressFunction.class);
	}
	
	SecureProtocolPolicy sanitizeSecureProtocolPolicy(SecureProtocolPolicy secureProtocolPolicy) {
		return secureProtocolPolicy == null ? SecureProtocolPolicy.PROVIDER_DEFAULT : secureProtocolPolicy;
	}
	
	private void ensureValidCertificate(VdsCertificate certificate) {
		// Null and empty certificates are both rejected with a 400 naming the missing certificate
		// in the session.
		if (certificate == null || certificate.isEmpty()) {
			throw new PssWebApplicationException(Response.Status.BAD_REQUEST,
					"settingsGroupWebServerConfigureErrorNoCertificateStoredInSession");
		}
	}
	
	private VdsCertificate processCertificate(ListenAddressConfigAdto listenAddressConfigAdto,  HttpSession session) {
		// The stored config is consulted so an existing address keeps its certificate when the
		// request does not change it.
		WebServerConfig webServerConfig = getLogic().getSettings().get().getWebServerConfig();
		VdsCertificate currentCertificate = VdsCertificate.EMPTY_CERTIFICATE;
		// An id means an existing address: an unknown id gives 400 "errorNoAddressFound", and a
		// stored null certificate stays EMPTY_CERTIFICATE.
		if (!StringUtil.isEmpty(listenAddressConfigAdto.id)) {
			ListenAddressConfig previousAddress  = webServerConfig.listenAddresses.stream()
				.filter(la -> la.id.equals(listenAddressConfigAdto.id)).findFirst().orElse(null);
			
			if (previousAddress == null) {
				throw new PssWebApplicationException(Response.Status.BAD_REQUEST,
						"errorNoAddressFound");
			} else if (previousAddress.certificate != null){ 
				currentCertificate = previousAddress.certificate;
			}

		}
		
		VdsCertificate requestedCertificate = currentCertificate;
		// A missing status is treated as UNCHANGED.
		CertificateStatus status = Optional.ofNullable(listenAddressConfigAdto.webServerCertificate).orElse(CertificateStatus.UNCHANGED);
		
		switch (status) {
		case UNCHANGED:
			requestedCertificate = currentCertificate;
			break;
		case NEW:
			if (listenAddressConfigAdto.webServerCertificateDetails == null) {
				throw badRequest("New certificate uploadId not specified");
			} else {
				// The unlocked certificate is read from the session key "cert-unlocked-" plus the
				// upload id, and is null if nothing was stored there.
				requestedCertificate = (VdsCertificate) session.getAttribute("cert-unlocked-"
						+ listenAddressConfigAdto.webServerCertificateDetails.uploadId);
			}
			break;
		case REMOVED:
			requestedCertificate = VdsCertificate.EMPTY_CERTIFICATE;
			break;
		}

		// Only SSL addresses that are not EMAPI-only must have a certificate, since EMAPI may rely
		// on certificate forwarding instead.
		if (listenAddressConfigAdto.useSsl && !isEmapi(listenAddressConfigAdto)) {
			ensureValidCertificate(requestedCertificate);
		}
		
		AuditSession auditSession = getAuditSession();
		
		// Nothing is audited or pushed to the trust-root manager when the certificate is null or
		// equal to the current one; a null result is still returned.
		if (requestedCertificate != null && !ObjectUtil.areEqual(requestedCertificate, currentCertificate)) {
			VdsCertificateChangeAuditHandler auditHandler = getLogic().auditLogic()
					.createVdsCertificateChangeAuditHandler(currentCertificate, requestedCertificate, auditSession);
			auditHandler.audit();
			
			// The new certificate's alias, certificate and passphrase go to the SERVER_TRUST_ROOT
			// manager after the audit entry is written.
			getLogic().getTrustAnchorManager(StoredCertificateType.SERVER_TRUST_ROOT)
				.processUpdatedServerCertificate(requestedCertificate.getAlias(),
					requestedCertificate.getCertificate(), requestedCertificate.getPassphrase());
		}
		
		return requestedCertificate;
	}

}
