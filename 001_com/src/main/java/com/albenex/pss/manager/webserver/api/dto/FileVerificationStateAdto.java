/*
 * Copies the time, state and message of a non-null FileVerificationState into a plain object for
 * the API.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.filestore.FileVerificationState;

import java.time.Instant;

public class FileVerificationStateAdto {

	public Instant time;
	public FileVerificationState.VerificationState state;
	public String message;

	public FileVerificationStateAdto(FileVerificationState verificationState) {
		this.time = verificationState.time;
		this.state = verificationState.state;
		this.message = verificationState.message;
	}

}
