/*
 * Describes a device's live view: its did, capability string, and chosen camera and microphone.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

public class TvmLiveViewAdto {
    public String did;
    public String capabilities;
    public String selectedCamera;
    public String selectedMicrophone;

    public TvmLiveViewAdto(String did, String capabilities, String selectedCamera, String selectedMicrophone) {
        this.did = did;
        this.capabilities = capabilities;
        this.selectedCamera = selectedCamera;
        this.selectedMicrophone = selectedMicrophone;
    }

    @Override
    public int hashCode() {
        // Hashes only did, which stays consistent with equals because equal views always share the
        // same did. Views that differ only in camera or microphone land in the same hash bucket.
        return ObjectUtil.hashCode(this.did);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Uses instanceof rather than a class match, so an instance of a subclass can compare
        // equal to a base instance.
        if (!(o instanceof TvmLiveViewAdto)) {
            return false;
        }

        TvmLiveViewAdto other = (TvmLiveViewAdto) o;
        // did and capabilities are compared with ObjectUtil.areEqual, and the camera and
        // microphone names with StringUtil.areEqual.
        return ObjectUtil.areEqual(did, other.did)
                && ObjectUtil.areEqual(capabilities, other.capabilities)
                && StringUtil.areEqual(selectedCamera, other.selectedCamera)
                && StringUtil.areEqual(selectedMicrophone, other.selectedMicrophone);
    }
}
