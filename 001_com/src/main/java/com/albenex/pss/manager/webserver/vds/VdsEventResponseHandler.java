/*
 * Accepts a site's answer to a client event. The payload is first unpacked as the base response
 * type, and the session then names the concrete class for it. When that class differs, the same
 * payload is unpacked again as that class before it is logged and handed to respondToClientEvent.
 * A failed unpack at either stage ends in a bad-request response.
 */
package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.logic.vds.VdsClientEventResponse;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.Log;

import java.util.regex.Pattern;

public class VdsEventResponseHandler extends VdsRequestHandler {

	private static final Log LOG = Log.makeLog();

	public static final Pattern PATTERNS[] = Patterns.patterns("^events/response/$");
	public static final String URL = "/vds/events/response/";

	public VdsEventResponseHandler(Logic logic) {
		super(logic);
	}

	@Override
	protected VdsResponse handleFormPost(RugHandleContext context, VdsClientSession clientSession) throws Throwable {
		VdsClientEventResponse response = unpackPayload(context, VdsClientEventResponse.class);

		if(response!=null){
			// The first unpack only has to yield enough for the session to pick the class. The
			// second, typed unpack replaces it, and that typed object is what respondToClientEvent
			// receives.
			Class<? extends VdsClientEventResponse> clas = clientSession.getClientEventResponseClass(response);
			if(clas!=VdsClientEventResponse.class){
				response = unpackPayload(context, clas);
				if(response==null){
					LOG.error("Unable to unpack payload as "+clas);
					return VdsResponse.badRequest("Cannot unpack payload");
				}
			}

			LOG.info("Received EventResponse %s: %s (%s)", response.getJobId(), response.getResult(), response);

			clientSession.respondToClientEvent(response);
			return VdsResponse.success();
		}

		LOG.error("Unable to unpack payload.");
		return VdsResponse.badRequest("Cannot unpack payload");
	}

}
