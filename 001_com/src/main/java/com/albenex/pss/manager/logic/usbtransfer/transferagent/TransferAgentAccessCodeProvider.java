/*
 * Spring component that supplies the access code sent with the current HTTP request, read from the
 * x-msi-access-code header.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import jakarta.servlet.http.HttpServletRequest;

import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class TransferAgentAccessCodeProvider implements Supplier<String> {

	private final Supplier<HttpServletRequest> httpRequestProvider;

	public TransferAgentAccessCodeProvider(Supplier<HttpServletRequest> httpRequestProvider) {
		super();
		this.httpRequestProvider = httpRequestProvider;
	}

	@Override
	public String get() {
		HttpServletRequest currentRequest = this.httpRequestProvider.get();
		return currentRequest.getHeader("x-msi-access-code");
	}

}
