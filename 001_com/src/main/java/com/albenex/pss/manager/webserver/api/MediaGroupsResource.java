/*
 * Handles DELETE /mediaGroups/{mgroupid}, which anonymous callers may use. It looks up the media
 * source in the existing HTTP session without creating a session. If a source is found, it deletes
 * that group under the source's media session id; otherwise it does nothing.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.springframework.stereotype.Controller;

@Controller
@Path("/mediaGroups")
@PssPermissionRequired(anon = true)
public class MediaGroupsResource extends PssRootResource {
	@DELETE
	@Path("{mgroupid}")
	public void deleteMediaGroup(@PathParam("mgroupid") String mgroupid) {
		MediaSource source = MediaSource.getSource(this.getHttpRequest().getSession(false));
		if (source != null) {
			this.getLogic().getMediaResourceStore().deleteMgroup(source.getSessionId(), mgroupid);
		}
	}
}
