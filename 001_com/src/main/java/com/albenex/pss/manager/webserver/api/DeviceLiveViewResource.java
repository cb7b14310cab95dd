/*
 * Live-view endpoints for one device, identified by did: a subscription to its streams on a feed,
 * and selection of the camera and microphone to stream. Each handler first validates the body,
 * then checks the allowed actions, then reaches the device's DeviceAvStreamController through the
 * live stream manager by did. Subscribing requires allowViewLiveNowOrEver, while changing the
 * camera or microphone requires allowViewLive.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceStreamSelectionAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.eclipse.jetty.util.StringUtil;

@PssPermissionRequired(anon=true, value= {PssPermission.RECORDER_VIEW_LIVE_ALL, PssPermission.RECORDER_VIEW_LIVE_OWNED, PssPermission.RECORDER_VIEW_LIVE_SUPERVISED} )
public class DeviceLiveViewResource extends BaseDeviceResource {

	protected DeviceLiveViewResource(PssResourceContext context, String did) {
		super(context, did);
	}

	@POST
    @Path("streams/subscribe")
	public CreateSubscriptionResponseAdto subscribeStreams(DeviceResource.DeviceSubscriptionAdto data)
	{
	    // The body is checked before permissions, so a null body gets the no-data error even
	    // without permission.
	    checkNotNull(data);
	    checkHasSubscribePermission();
	    FeedController controller = getFeedController(data.feedId);
	    DeviceController deviceController = getDeviceController();
		// The same lookup by did that getController does.
		DeviceAvStreamController streamController = getLogic().deviceLogic().getLiveStreamManager().getDeviceStreamController(deviceController.getDid());
		// Ties the subscription to the feed, the device, its stream controller and the caller's
		// visit.
		LiveViewStreamSubscription subscription = new LiveViewStreamSubscription(controller, deviceController, streamController, getVisit());
	    controller.addSubscription(subscription);
	    return new CreateSubscriptionResponseAdto(subscription.getId());
	}
	
	@PUT
    @Path("streams/selectedCamera")
	public void updateSelectedCamera(DeviceStreamSelectionAdto data)
	{
	    checkNotNull(data);
	    // Null, empty and whitespace-only names are all rejected with the no-data error.
	    checkNameSpecified(data);
	    checkHasLiveViewPermission();
	    // The stream controller is looked up again by did rather than stored on the resource.
	    getController().setSelectedCameraName(data.name);
    }

	@PUT
    @Path("streams/selectedMic")
    public void updateSelectedMic(DeviceStreamSelectionAdto data)
    {
        checkNotNull(data);
        checkNameSpecified(data);
        checkHasLiveViewPermission();
        getController().setSelectedMicName(data.name);
	}
	
	/*
	  	private methods
	 */

	private DeviceAvStreamController getController() {
	    String did = getDeviceController().getDid();
	    return getLogic().deviceLogic().getLiveStreamManager().getDeviceStreamController(did);
	}
	
	private void checkNotNull(Object data)
	{
	    if (data == null)
            throw noData();
	}
	
	private void checkNameSpecified(DeviceStreamSelectionAdto data)
	{
	    // Jetty's isBlank treats null, empty and whitespace-only strings as blank.
	    if (StringUtil.isBlank(data.name))
            throw noData();
	}

	private void checkHasSubscribePermission()
	{
	    // Both permission checks answer 403 with a "Not permitted" body.
	    if (!getAllowedActions().allowViewLiveNowOrEver())
	        throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("Not permitted").build());
	}
	
	private void checkHasLiveViewPermission()
	{
        if (!getAllowedActions().allowViewLive())
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("Not permitted").build());
	}
}
