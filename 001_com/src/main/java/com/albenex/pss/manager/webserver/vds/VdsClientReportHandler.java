/*
 * Serves the client-report poll. A POST is unpacked into a VdsRequest, and its wait bounds and the
 * sender's clock reading are read. A clock offset is derived from that reading, and the session
 * builds the reply through getClientReport. makeRequest builds the matching request on the sending
 * side and stamps it with the current time so the receiver can compute that offset.
 * VdsClientReport is the reply body, and its transport hooks pass packing and unpacking on to each
 * event in its list.
 */
package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.logic.vds.VdsClientEvent;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsRequest;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

import java.util.List;
import java.util.regex.Pattern;

public class VdsClientReportHandler extends VdsRequestHandler {

	public static final Pattern PATTERNS[] = Patterns.patterns("^clientReport/$");
	private static final Log LOG = Log.makeLog();

	private static final String PARAM_WAIT_AT_LEAST = "WAIT_AT_LEAST";
	private static final String PARAM_WAIT_AT_MOST = "WAIT_AT_MOST";
	private static final String PARAM_SITE_TIME = "SITE_TIME";
	public static String url(){
		return "/vds/clientReport/";
	}

	public VdsClientReportHandler(Logic logic){
		super(logic);
	}

	@Override
	protected VdsResponse handleFormPost(RugHandleContext context, VdsClientSession clientSession) throws Throwable {
		VdsRequest request = unpackPayload(context, VdsRequest.class);
		if(request==null){
			LOG.error("Unable to unpack payload.");
			return VdsResponse.badRequest("Cannot unpack payload");
		}

		// Missing parameters fall back to defaults: no minimum wait, a maximum of 30*1000, and a
		// site time of 0, which switches off offset correction below.
		long waitAtLeast = request.getLongParam(PARAM_WAIT_AT_LEAST, 0L);
		long waitAtMost = request.getLongParam(PARAM_WAIT_AT_MOST, 30*1000L);
		long siteTime = request.getLongParam(PARAM_SITE_TIME, 0L);
		long offset = 0;

	    int transportVersion = transportVersion(context);

		// The offset is the sender's clock minus this one: SITE_TIME 1000050 read here at 1000000
		// gives 50. A zero SITE_TIME leaves the offset at 0.
		if(siteTime==0) {
			offset = 0;
		} else {
			offset = siteTime - System.currentTimeMillis();
		}

		return clientSession.getClientReport(context, transportVersion, waitAtLeast, waitAtMost, offset);
	}

	/**
	 * SITE_TIME is taken when the request is built, so any delay before it is received lowers the
	 * offset the receiver derives.
	 */
	public static VdsRequest makeRequest(long waitAtLeast, long waitAtMost){
		VdsRequest request = new VdsRequest("CLIENT_REPORT");
		request.setParam(PARAM_WAIT_AT_LEAST, waitAtLeast)
			.setParam(PARAM_WAIT_AT_MOST, waitAtMost)
			.setParam(PARAM_SITE_TIME, System.currentTimeMillis());
		return request;
	}

	public static class VdsClientReport implements Transport.PackForTransport{
		public List<VdsClientEvent> events;
		public boolean openForBusiness;

		VdsClientReport(){}
		public VdsClientReport(List<VdsClientEvent> events, boolean openForBusiness){
			this.events = events;
			this.openForBusiness = openForBusiness;
		}
		/**
		 * A null event list is skipped in both directions, so a report without a list packs and
		 * unpacks as-is.
		 */
		@Override
		public void packBeforeSending(Transport transport, int transportVersion) throws Transport.TransportException{
		    if(events!=null) {
		        for(VdsClientEvent event : events) {
		            event.packBeforeSending(transport, transportVersion);
		        }
		    }
		}
		@Override
		public void unpackAfterReceiving(Transport transport, int transportVersion) throws Transport.TransportException{
			if(events!=null) {
				for(VdsClientEvent event : events){
					event.unpackAfterReceiving(transport, transportVersion);
				}
			}
		}
	}
}
