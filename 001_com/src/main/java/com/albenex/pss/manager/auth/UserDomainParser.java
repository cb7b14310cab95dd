package com.albenex.pss.manager.auth;

/**
 * This interface describes the operations available for breaking apart a username a domain string.
 *
 */
public interface UserDomainParser {

	/**
	 * Return the user-name component of the user-domain string. If no username exists, return null.
	 *
	 * @return a {@link String}. Maybe null.
	 */
	public String getUsername();

	/**
	 * Return the domain component of the user-domain string.If no domain exists, return null.
	 *
	 * @return a {@link String}. Maybe null.
	 */
	public String getDomain();

}
