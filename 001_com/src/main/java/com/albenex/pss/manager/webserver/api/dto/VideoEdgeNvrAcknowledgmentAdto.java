/*
 * Holds two lists of ids: those acknowledged and those that failed.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class VideoEdgeNvrAcknowledgmentAdto
{
	public List<Long> acknowledgements;
	public List<Long> failures;
}
