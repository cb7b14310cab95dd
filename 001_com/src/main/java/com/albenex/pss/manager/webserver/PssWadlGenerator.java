package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cxf.Bus;
import org.apache.cxf.jaxrs.model.ClassResourceInfo;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.jaxrs.model.wadl.WadlGenerator;
import org.apache.cxf.message.Message;

/**
 * PssWadlGenerator filter WADL generation based on {@link IncludeInWadl} and
 * {@link HideInWadl} annotations. In some contexts, a request for WADL can only be
 * honored for system administrators.
 */
public class PssWadlGenerator extends WadlGenerator {
	/**
	 * Global switch. When true, requests carrying _wadl from anyone but a system administrator are
	 * answered with 404.
	 */
	public static boolean ignoreRequest;

	public PssWadlGenerator() {
		init();
	}
	public PssWadlGenerator(Bus bus) {
		super(bus);
		init();
	}
	
	private void init() {
		// Both constructors call this, so every instance uses the same schema linking and prefix.
		setLinkAnyMediaTypeToXmlSchema(true);
		// Locally defined namespace prefix instead of the default one:
		setNamespacePrefix("vm");
	}

	/**
	 * <p>
	 * Sort operations according to path specified and hide operations labeled with
	 * {@link HideInWadl}.
	 * </p>
	 */
	@Override
	protected List<OperationResourceInfo> sortOperationsByPath(Set<OperationResourceInfo> ops) {
		// Remove "hidden" operations.
		HashSet<OperationResourceInfo> visibleOps = new HashSet<>();
		for (OperationResourceInfo op: ops) {
			// Hidden operations are dropped before sorting, so they never appear in the output.
			if (!op.getAnnotatedMethod().isAnnotationPresent(HideInWadl.class))
				visibleOps.add(op);
		}
		// Sort and return the remaining operations.
		return super.sortOperationsByPath(visibleOps);
	}
	
	/**
	 * <p>
	 * doFilter is called by CXF to filter requests that should not be processed, in this case
	 * to determine whether or not a WADL request should be aborted.
	 * </p>
	 */
	@Override 
	protected void doFilter(ContainerRequestContext context, Message m) {
		// 404 is the same status a missing resource gets. All other requests go through normal
		// filtering.
		if (context.getUriInfo().getQueryParameters().containsKey("_wadl") && ignoreRequest && !isSysAdmin(m)) {
			context.abortWith(Response.status(404).build());
			return;
		}
		super.doFilter(context, m);
	}

	private boolean isSysAdmin(Message m) {
		Object r = m.get("HTTP.REQUEST");
		// A message without a servlet request, or a request without a visit, counts as non-admin.
		if (r instanceof HttpServletRequest) {
			HttpServletRequest req = (HttpServletRequest) r;
			PssVisit visit = PssVisit.get(req, true, false);
			return (visit != null) && visit.isAdmin();
		}
		return false;
	}

	/**
	 * <p>
	 * Generate WADL, skipping all classes not annotated with
	 * {@link IncludeInWadl}.
	 * </p>
	 */
	@Override
	public StringBuilder generateWADL(String baseURI, List<ClassResourceInfo> cris, boolean isJson, Message m, UriInfo ui) {
		ArrayList<ClassResourceInfo> visibleCris = new ArrayList<>();
		for (ClassResourceInfo cri: cris) {
			// A class without IncludeInWadl is left out entirely, even if none of its methods
			// carry HideInWadl.
			if (cri.getResourceClass().isAnnotationPresent(IncludeInWadl.class))
				visibleCris.add(cri);
		}
		return super.generateWADL(baseURI, visibleCris, isJson, m, ui);
	}
}
