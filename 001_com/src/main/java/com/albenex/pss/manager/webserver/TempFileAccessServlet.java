/*
 * Serves a temporary media stream whose id is the path after the servlet mapping, using the
 * private address function. A missing id or an unregistered stream gives 404. Otherwise the
 * request is switched to async mode, reusing any context already started, and a
 * TempFileAccessHttpRequest with no timeout override handles ranges and streaming.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpStatus;

public class TempFileAccessServlet extends PssHttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = Log.makeLog();

	public static final String SERVLET_PATH = "/media-stream/*";
	
	public TempFileAccessServlet() {
        super(WebServerConfig.AddressFunction.PRIVATE);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		String id = getFileIdFromPathUrl(req);
		if(id == null) {
			LOG.info("Media stream id not found");
			resp.setStatus(HttpStatus.NOT_FOUND_404);
			return;
		}
		MediaServerStream srcStream = getLogic().tempFileAccessLogic().getServedFile(id);
		if(srcStream == null) {
			LOG.info("No source stream : %s", id);
			resp.setStatus(HttpStatus.NOT_FOUND_404);
			return;
		}
		TempFileAccessHttpRequest accessRequest = new TempFileAccessHttpRequest(id, req.isAsyncStarted()?req.getAsyncContext(): req.startAsync(), srcStream, null);
		accessRequest.initRequest();
	}

    /**
     * Strips the leading slash, so "/abc" becomes "abc"; a path of "/" yields an empty id, which
     * passes the null check and goes to the lookup.
     */
    private String getFileIdFromPathUrl(HttpServletRequest req) {
    	String path = req.getPathInfo();
    	if(path == null || path.length() < 1) {
    		return null;
    	}
    	return path.substring(1);
    }
}
