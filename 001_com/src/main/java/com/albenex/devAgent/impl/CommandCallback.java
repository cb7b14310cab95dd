/*
 * Callback contract for a command: a completion hook that takes a retry flag, plus access to the
 * response DTO.
 */
package com.albenex.devAgent.impl;

import com.albenex.devAgent.impl.dto.ExternalAgentCommandResponseDto;

public interface CommandCallback {

	void complete (boolean retry);

	ExternalAgentCommandResponseDto getResponse ();
}
