/*
 * Enumerates the device kinds an agent can report, and decides per kind which files are deleted
 * without download.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public enum AgentDeviceType {
	directory,
	pss,
	pss3,
	pss4,
	vt100,
	eh05,
	m500,
	m500e,
	v700,
	svx,
	pinnacle,
	reveal,
	taser,
	unknown,
	hipss,
	hipss2;

	/**
	 * Only vt100 matches, on the case-sensitive "-thm.MP4" suffix; every other kind returns false.
	 */
	public boolean shouldDeleteWithoutDownload(final String filename) {
		switch (this) {
		case vt100:
			return filename.endsWith("-thm.MP4");
		default:
		}

		return false;
	}
}
