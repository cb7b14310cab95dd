/*
 * Answers whether a client with a given identifier is known to the system.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

public interface ClientLocator {

	boolean clientExists(String clientIdentifier);
}
