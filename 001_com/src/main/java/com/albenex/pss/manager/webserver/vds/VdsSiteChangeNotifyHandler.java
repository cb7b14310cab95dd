/*
 * Handles one endpoint: an authorised site posts to metadataChanged, and vdsLogic is told that
 * this site's metadata changed. Requiring AUTHORIZED rather than the default skips the
 * synchronisation check, and the session passed in is always non-null.
 */
package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.Log;

import java.util.regex.Pattern;

public class VdsSiteChangeNotifyHandler extends VdsRequestHandler {
	private static final Log LOG = Log.makeLog();

	private static final String METADATA_CHANGED = "metadataChanged";

	public static final String URL_BASE = "/vds/siteNotify/";
	public static final String URL_METADATA_CHANGED = URL_BASE + METADATA_CHANGED + "/";

	public static final Pattern[] PATTERNS = Patterns.patterns(
		"^siteNotify/metadataChanged/$"
	);

	public VdsSiteChangeNotifyHandler(Logic logic) {
		super(logic);
	}

	@Override protected SessionRequirement getSessionRequirement() {
		return SessionRequirement.AUTHORIZED;
	}

	@Override protected VdsResponse handleFormPost(RugHandleContext context, VdsClientSession session) throws Throwable {
		String path = context.getRequest().getPathInfo();
		// Any other path is logged and answered as a bad request.
		if (path.contains(METADATA_CHANGED)) {
			logic.vdsLogic().notifySiteMetadataChange(session);
			return VdsResponse.success();
		} else {
			LOG.error("Unexpected request format: %s", path);
			return VdsResponse.badRequest("Unexpected request format: " + path);
		}
	}

}
