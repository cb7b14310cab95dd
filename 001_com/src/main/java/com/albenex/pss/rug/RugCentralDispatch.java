/*
 * Base servlet that sends GET, POST and PUT requests down one path: it wraps the request in a
 * RugHandleContext, asks the subclass's getHandler for a handler keyed by the path info, and runs
 * it. A missing handler gets the 404 page, and a handler refused by authoriseHandler is only
 * logged. Any Throwable from lookup or handling is logged, and getErrorHandler (the 500 page by
 * default) renders the response.
 */
package com.albenex.pss.rug;

import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.PssHttpServlet;
import com.albenex.pss.rug.pages.ErrorPage404NotFound;
import com.albenex.pss.rug.pages.ErrorPage500InternalServerError;
import com.albenex.pss.rug.pages.HtmlPageHandler;
import com.albenex.pss.rug.resources.ResUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Extend this servlet and either use annotation syntax @WebServlet( loadOnStartup=1) to start it up
 * or include a declaration in web.xml you will have to override getHandler which will be responsible for serving the appropriate page.
 * 
 *
 */
public abstract class RugCentralDispatch extends PssHttpServlet {
	private static final Log LOG = Log.makeLog();
	private static final long serialVersionUID = -7898354621581311683L;

	private HtmlPageHandler page404 = new ErrorPage404NotFound();
	private HtmlPageHandler page500 = new ErrorPage500InternalServerError();

	public RugCentralDispatch() {
		super(WebServerConfig.AddressFunction.CVM);
		ResUtil.setCacheTtl(2000L);
	}

	public abstract RugRequestHandler getHandler(String url);

	public RugRequestHandler getErrorHandler(String url) {
		return page500;
	}
	
	/**
	 * By default every handler is allowed to run, after touching the session's Visit if there is
	 * one; subclasses override this and return false to refuse.
	 */
	protected boolean authoriseHandler(RugHandleContext context, RugRequestHandler handler) throws IOException {
		context.visit();
		return true;
	}

	private void handle(HttpServletRequest req, HttpServletResponse res, RugRequestHandler.RequestType requestType) {
		RugHandleContext context = new RugHandleContext(this, req, res, getServletContext(), requestType);
		// Null or empty path info becomes "", so getHandler never receives null.
		String url = StringUtil.defaultIfEmpty(req.getPathInfo(), "");

		try {
			// finding and invoking servlet
			RugRequestHandler handler = getHandler(url);
			context.setHandler(handler);
			if(handler == null) {
				LOG.error("No handler found for pattern '%s'", url);
				page404.handle(context);
			} else {
				if(authoriseHandler(context, handler)) {
					handler.handle(context);
					// A suspended continuation still owns the request, so the unread body is
					// drained only when the handler finished synchronously; errors while draining
					// are ignored because the response is already handled.
					if(!context.isSuspendedContination()) {
						try {
							IoUtil.discardToEof(req.getInputStream()); 
						} catch (Throwable ex) {
							// ignored
						}
					}
				} else {
					LOG.error("Unauthorised access url=%s handler=%s", url, handler);
				}
			}
		} catch (Throwable t) {
			LOG.error(t, "Error handling request");
			try {
				// If the error page itself fails, that second failure is only logged, so nothing
				// is thrown out of doGet, doPost or doPut.
				getErrorHandler(url).handle(context);
			} catch (Throwable t2) {
				LOG.error(t2, "Error sending error response!");
			}
		}
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		handle(req, res, RugRequestHandler.RequestType.GET);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		handle(req, res, RugRequestHandler.RequestType.POST);
	}

	public void doPut(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		handle(req, res, RugRequestHandler.RequestType.PUT);
	}

}
