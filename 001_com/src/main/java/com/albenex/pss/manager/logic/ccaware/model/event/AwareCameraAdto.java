/*
 * Camera entry in a device report: the shared device fields plus a stream address and its type
 * string.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

public class AwareCameraAdto  extends AwareDeviceAdto {
    public String url;
    public String urlType;

}
