/*
 * Request body naming a remote certificate by uid, together with its passphrase.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class VmCaImportRemoteAdto {

    public String certificateUid;
    public String certificatePassphrase;

}
