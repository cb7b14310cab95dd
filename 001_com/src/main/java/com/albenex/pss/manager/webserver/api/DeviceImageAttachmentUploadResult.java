/*
 * Holds the outcome of a device image attachment upload: the new image's DTO on success, or an
 * error message, plus a status code. DeviceImageSubscription treats a non-null DTO as success.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;

public class DeviceImageAttachmentUploadResult
{
    /**
     * Null when the upload failed.
     */
    private DeviceImageAdto successDeviceImageAdto;
    private String errorMessage;
    private int statusCode;

    public DeviceImageAttachmentUploadResult(DeviceImageAdto adto, int statusCode, String errorMessage)
    {
        this.successDeviceImageAdto = adto;
        this.errorMessage = errorMessage;
        this.statusCode = statusCode;
    }

    public DeviceImageAdto getSuccessDeviceImageAdto()
    {
        return successDeviceImageAdto;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public int getStatusCode()
    {
        return this.statusCode;
    }
}
