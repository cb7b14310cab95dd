/*
 * JSON error body from the boundary service, adding a free-text message.
 */
package com.albenex.pss.boundary.api;

import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;

public class BoundaryServiceError extends ErrorAdto {
    public String errorMessage;
}
