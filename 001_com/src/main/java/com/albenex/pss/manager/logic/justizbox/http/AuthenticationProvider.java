/*
 * Declares a provider that is initialized, creates negotiation contexts, returns a negotiate
 * header for a context, and is closed.
 */
package com.albenex.pss.manager.logic.justizbox.http;

import java.io.IOException;

public interface AuthenticationProvider {
	void init() throws IOException;
	
	NegotiationContext createNegotiationContext();
	
	String getNegotiateHeader(NegotiationContext context) throws IOException;
	
	void close() throws IOException;
}
