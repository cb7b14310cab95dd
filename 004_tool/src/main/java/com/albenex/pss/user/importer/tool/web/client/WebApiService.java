/*
 * Gives callers the user, group, role and audit operations of WebApiClient without holding a
 * client. Each method wraps the matching client call in a lambda or method reference and hands it
 * to the ClientProvider. Calls with no result go through withClient, and calls with a result go
 * through withClientReturning, whose value is returned. Any Exception from the provider reaches
 * the caller.
 */
package com.albenex.pss.user.importer.tool.web.client;

import com.albenex.pss.user.importer.tool.web.client.model.AuditLogEntry;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;

import java.util.List;

/**
 * Provides the main interface to interact with the PSS web API.
 */
public class WebApiService
{
	/**
	 * Every method here goes through this provider; the service keeps no other state.
	 */
	private final ClientProvider provider;

	public WebApiService(ClientProvider provider)
	{
		this.provider = provider;
	}

	public UserOrGroup createUserOrGroup(UserOrGroup vm) throws Exception
	{
		return provider.withClientReturning(c -> c.createUserOrGroup(vm));

	}

	public void updateUserOrGroup(UserOrGroup user) throws Exception
	{
		provider.withClient(c -> c.updateUserOrGroup(user));
	}

	public void deleteUserOrGroup(UserOrGroup user) throws Exception
	{
		provider.withClient(c -> c.deleteUserOrGroup(user));
	}

	public List<Role> getRoleList() throws Exception
	{
		return provider.withClientReturning(WebApiClient::getRoleList);
	}

	public void createAuditEntry(List<AuditLogEntry> entries) throws Exception
	{
		provider.withClient(c -> c.createAuditEntry(entries));
	}

	public void sendAuditEntryWithMessage(String message) throws Exception {
		provider.withClient(c -> c.sendAuditEntryWithMessage(message));
	}

	public List<UserOrGroup> getUserGroupList() throws Exception
	{
		// Returns users and groups merged by WebApiClient, so names that match ignoring case
		// appear once.
		return provider.withClientReturning(WebApiClient::getUserGroupList);
	}
}
