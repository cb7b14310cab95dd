/*
 * Serves as the base for VDS endpoints. handle finds the caller's client session from its visit,
 * enforces the subclass's session requirement, reads the transport version, then dispatches
 * multipart posts to handleFormPost, PUT to handlePut and GET to handleGet. The parse methods
 * store the transport version in the context, and unpackParam and packResponse read it back, so
 * parsing must happen before anything is unpacked or packed. Multipart fields are stored as
 * request attributes, and getParam reads them from there. Replies are packed with one shared
 * Transport and written as text; unauthorised replies get only a status and header.
 */
package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsResponseException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.auth.VdsVisit;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.RugRequestHandler;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.json.Transport;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.JakartaServletFileUpload;
import org.apache.commons.io.FileCleaningTracker;

public abstract class VdsRequestHandler implements RugRequestHandler {
	private static final Log LOG = Log.makeLog();

	public static final String PAYLOAD_PARAM = "PAYLOAD";

	/**
	 * Shared by every handler for packing replies and unpacking params.
	 */
	private static final Transport TRANSPORT = new Transport();

	/**
	 * Passed to each file-item factory so temporary upload files are tracked for cleanup.
	 */
	private static final FileCleaningTracker FILE_CLEANING_TRACKER = new FileCleaningTracker();

	// Const String to locate Transport's version in request context.
	public static final String CONTEXT_TRANSPORT_VERSION = "TRANSPORT_VERSION";
	// Header string to locate Transport's version in request headers.
	public static final String TRANSPORT_VERSION_HEADER = "X-PSS-Transport-Version";

	protected final Logic logic;

	public VdsRequestHandler(Logic logic) {
		this.logic = logic;
	}

	/**
	 * Called only for multipart requests whose transport version passed validation; session is
	 * null when the requirement is NONE and no one is logged in.
	 */
	protected abstract VdsResponse handleFormPost(RugHandleContext context, VdsClientSession clientSession) throws Throwable;

	/**
	 * These defaults return null, which handle reports as a bad request.
	 */
	protected VdsResponse handlePut(RugHandleContext context, VdsClientSession clientSession) throws Throwable {
		return null;
	}

	protected VdsResponse handleGet(RugHandleContext context, VdsClientSession clientSession) throws Throwable {
		return null;
	}

	/**
	 * NONE needs no session, AUTHORIZED needs a valid session, and SYNCHRONIZED also needs that
	 * session to pass checkSynchronised.
	 */
	protected enum SessionRequirement {
		NONE,
		AUTHORIZED,
		SYNCHRONIZED;
		boolean requireAuthorization() {
			return this != NONE;
		}
		boolean requireSynchronization() {
			return this == SYNCHRONIZED;
		}
	}
	/**
	 * Defaults to the strictest level; subclasses relax it.
	 */
	protected SessionRequirement getSessionRequirement() {
		return SessionRequirement.SYNCHRONIZED;
	}

	/**
	 * Runs on every request, including login. It looks up the session for the visit's site id; if
	 * none is found the context is logged out, dropping a stale visit, and otherwise the session
	 * is touched.
	 */
	private VdsClientSession getAuthorizedSession(RugHandleContext context) {
		VdsClientSession session = null;
		VdsVisit visit = VdsVisit.visit(context);
		if ((visit != null) && visit.isLoggedIn()) {
			long siteId = visit.getSiteId();
			session = logic.vdsLogic().getSiteManager().getValidClientSession(siteId, false);
		}
		if (session == null) {
			context.logout();
		} else {
			session.touch();
		}
		return session;
	}

	@Override public final void handle(RugHandleContext context) throws Throwable {

		VdsResponse response = null;
		VdsClientSession session = getAuthorizedSession(context);
		SessionRequirement sessionRequirement = getSessionRequirement();
		try {
			// No version has been parsed on these rejection paths, so version 2 is set for
			// packResponse to use.
			if (sessionRequirement.requireAuthorization() && (session == null)) {
				setFallbackTransportVersion(context);
				response = VdsResponse.unauthorised();
			} else if (sessionRequirement.requireSynchronization() && !session.checkSynchronised()) {
				setFallbackTransportVersion(context);
				response = VdsResponse.error("Session not synchronized");
			} else if (isMultipartForm(context)) {
				// Must run first, because getParam reads multipart fields from the attributes set
				// here.
				parseMultipartForm(context);
				parseTransportVersionFromForm(context);
				response = validateTransportVersion(context);
				// Touched again after the upload has been parsed.
				if (session != null) {
					session.touch();
				}
				if (response == null) {
					response = handleFormPost(context, session);
				}

			} else if (context.isPut()) {
				parseTransportVersionFromHeaders(context);
				response = validateTransportVersion(context);
				if (response == null) {
					response = handlePut(context, session);
				}

			} else if (context.isGet()) {
				// GET requests skip validateTransportVersion.
				parseTransportVersionFromHeaders(context);
				response = handleGet(context, session);
			}
		} catch (VdsResponseException e) {
			response = e.getResponse();
		}

		// A suspended continuation writes nothing now.
		if (context.isSuspendedContination()) {
			// Can't send response yet...
			return;
		}

		// No handler produced a response; report the request as unexpected
		if (response == null) {
			response = VdsResponse.badRequest("Unexpected request format: " + context.getRequest().getMethod() + " " + context.path());
		}
		// Unauthorised replies carry no body, only the header and a 401 status.
		if (response.isUnauthorised()) {
			// Signal that this is a VDS response
			context.getResponse().addHeader("WWW-Authenticate", "pss-vds realm=\"pss\"");
			context.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		} else {
			// Send the response back to the client
			HttpServletResponse res = context.getResponse();
			res.setContentType("text/html");
			res.setCharacterEncoding("UTF-8");
			PrintWriter out = res.getWriter();
			try {
				// Packed at the version stored in the context, so the client receives the format
				// it declared.
				out.print(packResponse(response, context));
			} finally {
				IoUtil.close(out);
			}
		}
	}

	/*
	 * Form will be a multi part form, need to parse the
	 * submission directly before we can inspect the parameters
	 */
	protected void parseMultipartForm(RugHandleContext context) throws IOException {

		/*
		 * Implementation detail: the parameters will be set as request attributes
		 */
		HttpServletRequest request = context.getRequest();
		DiskFileItemFactory factory = DiskFileItemFactory.builder().setFileCleaningTracker(FILE_CLEANING_TRACKER).get();
		JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload = new JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory>(factory);

		// Form fields are stored as byte arrays and file fields as DiskFileItem objects; getParam
		// casts to byte[], so it should only be used with form field names.
		List<DiskFileItem> items = upload.parseRequest(context.getRequest());
		for (DiskFileItem fi : items) {
			if (fi.isFormField()) {
			   request.setAttribute(fi.getFieldName(), fi.get());
			} else {
				request.setAttribute(fi.getFieldName(), fi);
			}
		}
	}

	protected boolean isMultipartForm(RugHandleContext context) {
		return JakartaServletFileUpload.isMultipartContent(context.getRequest());
	}

	/**
	 * Multipart requests carry the version as a form field; other requests carry it in a header.
	 */
	protected void parseTransportVersionFromForm(RugHandleContext context) {
		parseTransportVersion(context, getParam(context, CONTEXT_TRANSPORT_VERSION));
	}

	protected void parseTransportVersionFromHeaders(RugHandleContext context) {
		parseTransportVersion(context, context.getRequest().getHeader(TRANSPORT_VERSION_HEADER));
	}

	protected void setFallbackTransportVersion(RugHandleContext context) {
		context.set(CONTEXT_TRANSPORT_VERSION, 2);
	}

	/**
	 * A missing or empty string means version 1, and " 3 " trims to 3. A non-numeric value throws
	 * Error, which escapes handle because it catches only VdsResponseException.
	 */
	private void parseTransportVersion(RugHandleContext context, String tvStr) {
		int transportVersion;
		if (StringUtil.isEmpty(tvStr)) {
			transportVersion = 1;
		} else {
			try {
				transportVersion = Integer.parseInt(tvStr.trim());
				LOG.trace("Transport version parsed to %s", transportVersion);
			} catch (Throwable t) {
				LOG.error("Error parsing TransportVersion string '%s'", tvStr);
				throw new Error("Cannot parse client's transport version parameter.");
			}
		}
		context.set(CONTEXT_TRANSPORT_VERSION, transportVersion);
	}

	/**
	 * Logs an error and returns 1 when no version was stored.
	 */
	protected int transportVersion(RugHandleContext context) {
		Integer tv = context.get(CONTEXT_TRANSPORT_VERSION, null);
		if (tv == null) {
			LOG.error("TransportSetting in context is null - %s %s", context.getRequest().getMethod(), context.getRequest().getRequestURL());
			return 1;
		}
		return tv;
	}

	private VdsResponse validateTransportVersion(RugHandleContext context) {
		final int version = transportVersion(context);
		// A request at Transport.VERSION + 1 is rejected; older versions pass and are later used
		// to pack the reply.
		if (version > Transport.VERSION) {
			// Request uses a newer transport version than we support; tell the client
			return VdsResponse.incompatibleTransport("Vault is too old; vault transport version is " + Transport.VERSION + "; request version is " + version);
		}
		return null;
	}

	protected <T> T unpackParam(RugHandleContext context, String name, Class<T> clazz) throws Transport.TransportException {
		String text = getParam(context, name);
		if (text == null) {
			return null;
		}
		// Unpacked at the request's version; a result that implements PackForTransport then
		// finishes unpacking itself.
		T result = clazz.cast(TRANSPORT.unpack(text, clazz, transportVersion(context)));
		if (result instanceof Transport.PackForTransport) {
			((Transport.PackForTransport)result).unpackAfterReceiving(TRANSPORT, transportVersion(context));
		}
		return result;
	}

	protected <T> T unpackPayload(RugHandleContext context, Class<T> clazz) throws Transport.TransportException {
		return unpackParam(context, PAYLOAD_PARAM, clazz);
	}

	protected String getParam(RugHandleContext context, String paramName) {
		String param;
		// For multipart requests the attribute bytes are decoded as UTF-8; otherwise the ordinary
		// request param is used. Either way the result is null when absent.
		if (isMultipartForm(context)) {
			byte[] data = (byte[]) context.getRequest().getAttribute(paramName);
			param = (data == null) ? null : new String(data, StringUtil.UTF8);
		} else {
			param = context.param(paramName, null);
		}
		return param;
	}

	private String packResponse(Object response, RugHandleContext context) throws Transport.TransportException {
		// Let the response prepare itself before packing
		if (response instanceof Transport.PackForTransport) {
			((Transport.PackForTransport)response).packBeforeSending(TRANSPORT, transportVersion(context));
		}
		return TRANSPORT.pack(response, transportVersion(context));
	}
}
