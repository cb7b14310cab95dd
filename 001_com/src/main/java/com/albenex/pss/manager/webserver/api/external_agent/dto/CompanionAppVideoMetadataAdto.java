/*
 * Holds a video's properties as name and variant value pairs, one nested
 * CompanionAppFieldValueAdto per pair.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.VariantAdto;

import java.util.List;

public class CompanionAppVideoMetadataAdto {
	public List<CompanionAppFieldValueAdto> properties;

	public static class CompanionAppFieldValueAdto {
		public String name;
		public VariantAdto value;
	}
}
