/*
 * Kinds of response sent back for a stream command.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public enum StreamCommandReponseType {
	CommandResponse,
	SdpOffer,
	PtzConfig
}
