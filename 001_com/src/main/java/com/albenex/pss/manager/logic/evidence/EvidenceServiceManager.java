/*
 * Builds the evidence versions of the CCVault services on first request and caches each one in a
 * field. All of them wrap a CCVaultHttpClient over the one HTTP client from the constructor and
 * the inherited executor. Endpoints, credentials and agency id are read from the helper only when
 * a service is built. A cached service therefore keeps the values it was built with.
 */
package com.albenex.pss.manager.logic.evidence;

import com.albenex.pss.manager.logic.ccvault.CCVaultHelper;
import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.service.AuditService;
import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.logic.ccvault.service.TokenService;
import com.albenex.pss.manager.logic.ccvault2.service.TokenServiceImpl;
import com.albenex.pss.manager.logic.evidence.service.EvidenceEventServiceImpl;
import com.albenex.pss.manager.logic.evidence.service.EvidenceServiceImpl;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

public class EvidenceServiceManager extends CCVaultServiceManager {
	private final Log LOG = Log.makeLog();

	protected CommandCentralService commandCentralServiceSF;

	public EvidenceServiceManager(CCVaultHelper helper) {
		super(helper);
		try {
			// If the HTTP client can't be obtained, the error is logged and rethrown as
			// IllegalStateException, so construction fails.
			this.httpClient = HttpUtil.getHttpClient();
		} catch (Exception e) {
			this.LOG.error(e, "Problem initialising http client.");
			throw new IllegalStateException(e);
		}
	}

	@Override
	public TokenService tokenService() throws Exception {
		// Targets the identity-management URL with the decrypted secret, so key errors can escape
		// from here. If one does, the field stays null and the next call tries again.
		if (tokenServiceInstance == null) {
			tokenServiceInstance = new TokenServiceImpl(
					new CCVaultHttpClient(
							httpClient,
							helper.getIdManagementUrl(),
							executor
					),
					helper.getClientId(),
					helper.getClientSecret(),
					helper.getClientScope()
			);
		}
		return tokenServiceInstance;
	}

	@Override
	public CommandCentralService commandCentralService() {
		if (commandCentralService == null) {
			commandCentralService = new EvidenceEventServiceImpl(
					new CCVaultHttpClient(
							httpClient,
							helper.getVaultHost(),
							executor
					),
					helper.getAgencyId(),
					helper.debugCCRequests()
			);
		}
		return commandCentralService;
	}

	@Override
	public CommandCentralService commandCentralService(int serverTransferMode) {
		// Mode 0 returns the event-based service. Any other value, negatives included, returns a
		// separately cached EvidenceServiceImpl for the same vault host.
		if (serverTransferMode == 0) {
			return commandCentralService();
		} else {
			if (commandCentralServiceSF == null) {
				commandCentralServiceSF = new EvidenceServiceImpl(
						new CCVaultHttpClient(
								httpClient,
								helper.getVaultHost(),
								executor
						),
						helper.getAgencyId(),
						helper.debugCCRequests()
				);
			}
			return commandCentralServiceSF;
		}
	}

	@Override
	public AuditService auditService() {
		if (auditService == null) {
			// do nothing for the moment
		}
		return auditService;
	}
}
