/*
 * Pairs an export profile with the list of users recorded as its sources in the permissions
 * report.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class UserExportProfileAdto {
	@Schema(
			description = "Export profile"
	)
	public ExportProfileAdto exportProfile;

	@ArraySchema(
			schema = @Schema(
					implementation = UserNameAdto.class,
				description = "In permissions report, how did the current user get this export profile"
	))
	public List<UserNameAdto> sources;

	/**
	 * Leaves both the profile and the sources null.
	 */
	public UserExportProfileAdto() {
	}

	/**
	 * Stores the given list reference as is, without making a copy here.
	 */
	public UserExportProfileAdto(ExportProfileAdto exportProfile, List<UserNameAdto> sources) {
		this.exportProfile = exportProfile;
		this.sources = sources;
	}
}
