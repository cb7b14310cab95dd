/*
 * Upload request body that combines device status, the user and a manifest, typed as a vault
 * request.
 */
package com.albenex.pss.manager.logic.ccvault.request;

import com.albenex.pss.manager.logic.ccvault.CCVaultRequest;

public class UploadRequest implements CCVaultRequest {

    public DeviceStatus deviceStatus;
    public User user;
    public Manifest manifest;
}
