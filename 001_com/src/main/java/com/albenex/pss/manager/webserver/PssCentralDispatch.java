/*
 * Routes incoming URLs to VDS request handlers. The constructor builds one map that pairs each
 * handler, created with the shared Logic, with its URL patterns. getHandler then looks up the
 * handler for a URL in that map.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.vds.VdsClientReportHandler;
import com.albenex.pss.manager.webserver.vds.VdsEventResponseHandler;
import com.albenex.pss.manager.webserver.vds.VdsExportHandler;
import com.albenex.pss.manager.webserver.vds.VdsLoginHandler;
import com.albenex.pss.manager.webserver.vds.VdsSiteChangeNotifyHandler;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.rug.RugCentralDispatch;
import com.albenex.pss.rug.RugRequestHandler;
import com.albenex.pss.rug.UrlHandlerMap;

public class PssCentralDispatch extends RugCentralDispatch {

	private static final long serialVersionUID = -415278171721189461L;

	private UrlHandlerMap urlMap;

	public PssCentralDispatch(Logic logic) {
		makeUrlMap(logic);
	}

	private void makeUrlMap(Logic logic) {
		// The map is built once in the constructor, so each handler instance is shared by all
		// requests that match its patterns.
		urlMap = new UrlHandlerMap()
			.add(new VdsLoginHandler(logic), VdsLoginHandler.PATTERNS)
			.add(new VdsExportHandler(logic), VdsExportHandler.PATTERNS)
			.add(new VdsSyncHandler(logic), VdsSyncHandler.PATTERNS)
			.add(new VdsClientReportHandler(logic), VdsClientReportHandler.PATTERNS)
			.add(new VdsEventResponseHandler(logic), VdsEventResponseHandler.PATTERNS)
			.add(new VdsSiteChangeNotifyHandler(logic), VdsSiteChangeNotifyHandler.PATTERNS);
	}
	
	@Override
	public RugRequestHandler getHandler(String url) {
		// The result for a URL that matches no pattern is whatever UrlHandlerMap.findHandler
		// returns.
		return urlMap.findHandler(url);
	}

}
