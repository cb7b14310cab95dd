package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceController;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * REST resource for top-level device controllers.
 */
abstract class BaseDeviceResource extends PssSubResource {
  protected final String did;
  protected DeviceController deviceController;


  public BaseDeviceResource(PssResourceContext ctxt, String did) {
    super(ctxt);
    this.did = did;
  }


  protected final DeviceController getDeviceController() {
    // Looked up once per resource instance and cached; a missing device throws on every call until
    // found.
    if(deviceController == null) deviceController = getDeviceController(this, did);
    return deviceController;
  }


  public static final DeviceController getDeviceController(PssResource resource, String did) {
    DeviceController controller = resource.getLogic().deviceLogic().findDeviceController(did);
    if (controller == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
    // Source controllers are reported as NOT_FOUND, the same as unknown ids, so they cannot be
    // reached through this resource.
    if (controller.isSource()) throw new WebApplicationException(Response.Status.NOT_FOUND);
    return controller;
  }


  /**
   * @return device operation details relevant to the visit.  Does not return null.
   */
  protected DeviceAllowedActions getAllowedActions() {
    DeviceAllowedActions actions = getSafeAllowedActions();
    if (actions == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
    return actions;
  }


  /**
   * @return allowed device actions relevant to the visit.  Returns null
   *   if the device is not visible to the visit.
   */
  protected DeviceAllowedActions getSafeAllowedActions() {
    // Visibility is per visit, so a device the visit may not see yields null here and NOT_FOUND
    // from getAllowedActions.
    DeviceAllowedActions actions = new DeviceAllowedActions(getDeviceController(), getVisit());
    return actions.isVisible() ? actions : null;
  }
}
