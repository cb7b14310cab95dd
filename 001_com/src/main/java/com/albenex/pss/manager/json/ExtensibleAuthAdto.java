/*
 * Carries an identity and password pair with the password marked JsonRedact; the no-argument
 * constructor leaves both fields null.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.metadata.JsonRedact;

import java.io.Serializable;

public class ExtensibleAuthAdto implements Serializable
{

	private static final long serialVersionUID = -4960277243584390890L;
	public String identity;
	@JsonRedact
	public String password;

	public ExtensibleAuthAdto()
	{

	}

	public ExtensibleAuthAdto(String identity, String password)
	{
		this.identity = identity;
		this.password = password;
	}

}
