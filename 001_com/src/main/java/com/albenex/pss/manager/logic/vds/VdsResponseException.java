/*
 * Checked exception that carries a failed VdsResponse and uses its status message as the message;
 * the constructor dereferences the response, so it must not be null.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.vds.VdsResponse;

public class VdsResponseException extends Exception {
    private static final long serialVersionUID = -2373115838587186455L;

    private VdsResponse response;
    
    public VdsResponseException(VdsResponse response) {
        super(response.getStatusMessage());
        this.response = response;
    }
    
    public VdsResponse getResponse() {
        return response;
    }
}
