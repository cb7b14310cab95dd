/*
 * Wraps a single download location name, described in the OpenAPI schema through the Swagger
 * annotation.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class DownloadLocationAdto {
	@Schema(description = "The location name")
    public String name;
    
    public DownloadLocationAdto(String name) {
		this.name = name;
	}
    
}
