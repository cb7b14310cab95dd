/*
 * Calls the PSS web API through an HttpClientWrapper to list, create, update and delete users and
 * groups, read and create roles, and post audit entries. One of the initialise methods must run
 * first: it stores the wrapper, waits for the server and, unless digest auth is sessionless, posts
 * a login. Each request method calls authCheck before the request and update in a finally block,
 * so the idle timer restarts even when a request throws. With a limit set, user and group lists
 * are read page by page, each page keyed on the last id of the one before.
 */
package com.albenex.pss.user.importer.tool.web.client;

import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.AuditLogEntry;
import com.albenex.pss.user.importer.tool.web.client.model.AuthRequestAdto;
import com.albenex.pss.user.importer.tool.web.client.model.LoginRequest;
import com.albenex.pss.user.importer.tool.web.client.model.LoginResponse;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup.PssUserType;
import com.albenex.pss.user.importer.tool.web.client.reference.ApiUrls;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebApiClient {

	private static final Log LOG = Log.makeLog();
	
	/**
	 * Used when the constructor gets a non-null limit of zero or less.
	 */
	private static final int DEFAULT_LIMIT = 1000;
	private static final int DEFAULT_TIMEOUT_SECS = 120;
    
    //	amount of time we'll allow to pass before considering the user to be no longer logged in
    private static final long REAUTH_INTERVAL_MS = 30000;
    
    private final String apiUrl;
	private final int timeoutSecs;
	/**
	 * Null means no paging: the list query carries no limit and a single request is made.
	 */
	private Integer limit;
	private final boolean anonEnabled;

	/**
	 * Null until an initialise method runs, so any request made before that throws
	 * NullPointerException.
	 */
	private HttpClientWrapper httpClient;

	private Runnable authCallback;
	/**
	 * Zero means the client has never been used, which makes the first authCheck run the callback
	 * whatever the clock says.
	 */
	private long lastUsed = 0;

	/**
	 * Example: timeoutSecs 0 becomes 120 and limit -5 becomes 1000, while a null limit stays null
	 * and turns paging off.
	 */
	public WebApiClient(String apiUrl, int timeoutSecs, Integer limit, boolean anonEnabled) {
		this.apiUrl = apiUrl;
		this.timeoutSecs = timeoutSecs <= 0 ? DEFAULT_TIMEOUT_SECS : timeoutSecs;
		if (limit != null) {
			this.limit = (limit <= 0) ? DEFAULT_LIMIT : limit;
		}
		this.anonEnabled = anonEnabled;
	}

	/**
	 * With sessionlessAuth no login is posted and lastUsed stays 0, so the first request's
	 * authCheck runs the callback.
	 */
	public void initialiseDigest(HttpClientWrapper httpClient, boolean sessionlessAuth, AuthRequestAdto authRequest) throws Throwable {
		initialiseHttpClientAndWaitForConnection(httpClient);

		if (!sessionlessAuth) {
			attemptDigestAuthLogin(authRequest);
		}
	}
	
	public void initialiseBasic(HttpClientWrapper httpClient, String username, String password) throws Throwable {
		initialiseHttpClientAndWaitForConnection(httpClient);
		attemptPasswordLogin(username, password);
	}
	
	/**
	 * The wrapper is stored before waiting, so it is set even if waitForServerReady throws.
	 */
	private void initialiseHttpClientAndWaitForConnection(HttpClientWrapper httpClient) throws Throwable
	{
		this.httpClient = httpClient;
		
		this.httpClient.waitForServerReady();
	}

	/**
	 * Builds a wrapper from the key and secret, then goes through initialiseDigest, which posts
	 * the digest login only when sessionlessAuth is false.
	 */
	public void initialiseApiKeyAuth(String apikey, String apisecret, boolean sessionlessAuth, boolean useDigestAuth, AuthRequestAdto authRequest) throws Throwable {
		initialiseDigest(new HttpClientWrapper(apiUrl, timeoutSecs, apikey, apisecret, sessionlessAuth, useDigestAuth), sessionlessAuth, authRequest);
	}
	
	public void initialisePasswordAuth(String username, String password) throws Throwable {
		initialiseBasic(new HttpClientWrapper(apiUrl, timeoutSecs), username, password);
	}
	
    private void attemptDigestAuthLogin(AuthRequestAdto authRequest) throws Throwable {
    	// The AuthRequestAdto is posted as the body; its impersonateUser field names whom to
    	// impersonate.
    	LoginResponse response = httpClient.post(ApiUrls.getDigestAuthUrl(), authRequest, LoginResponse.class);
		
		// Throws a plain Exception with the server's message, and update is skipped, so lastUsed
		// keeps its old value.
		if (!response.isSuccess()) {
			throw new Exception(response.getErrorMessage());
		}
        
		// Marks the client fresh, so requests within the next 30 seconds skip the auth callback.
		update();
    }

    @SuppressWarnings("deprecation")
	private void attemptPasswordLogin(String username, String password) throws Exception
	{
		LoginRequest request = new LoginRequest();
		request.setUserName(username);
		request.setPassword(password);

		//	we need to call this method as we need not to send bearer header when trying to login since we have none at this point
		httpClient.initPublicSession();
		
		// A failed login throws before update, leaving the client marked as unused.
		LoginResponse loginResponse = httpClient.post(ApiUrls.getPasswordAuthUrl(), request, LoginResponse.class);
		
        if (!loginResponse.isSuccess()) {
        	throw new Exception(loginResponse.getErrorMessage());
        }

        update();
	}
	
	/**
	 * Returns a set, so entries equal by case-insensitive username collapse into one. Example with
	 * limit 1000 and 2500 users: the first page returns 1000, the second 1000, and the third 500,
	 * which is shorter than the limit and ends the loop with 2500 entries.
	 */
	public Set<UserOrGroup> getUserOrGroupList(PssUserType type)
	{
		try
		{
			authCheck();
			
			// The name only feeds the log text; the query uses the enum's own name, USER or GROUP.
			final String name = type == PssUserType.USER ? "users" : "groups";
			LOG.info("Fetching " + name + " list...");

			// With limit 500 this yields "&limit=500"; with no limit it is empty.
			final String limitQuery = limit != null ? "&limit=" + limit : "";
			String userOrGroupQuery = "includeWifiPassword=true&type=" + type + limitQuery;
			UserOrGroup[] usersOrGroupsArray = httpClient.get(ApiUrls.getUserListUrl(), userOrGroupQuery, UserOrGroup[].class);
			Set<UserOrGroup> usersOrGroups = new HashSet<>(Arrays.asList(usersOrGroupsArray));

			//	if limit was applied then iterate over the other pages
			if (limit != null) {				
				// A first page shorter than the limit is the whole list. Limit is at least 1 here,
				// so entering the loop means the last index read below exists.
				boolean makeRequest = usersOrGroupsArray.length == limit;

				while (makeRequest) {
					LOG.info("Fetching next " + limit + " " + name + "...");
					// lastId is the id of the last entry on the previous page; getId unboxes, so
					// an entry with no id throws here.
					userOrGroupQuery = "includeWifiPassword=true&type=" + type + limitQuery + "&lastId=" + usersOrGroupsArray[usersOrGroupsArray.length - 1].getId();
					usersOrGroupsArray = httpClient.get(ApiUrls.getUserListUrl(), userOrGroupQuery, UserOrGroup[].class);
					
					// addAll is false when a page adds nothing new, such as an empty or repeated
					// page, and the loop then stops. It also stops when a page is shorter than the
					// limit.
					if (usersOrGroups.addAll(Arrays.asList(usersOrGroupsArray))) {
						if (usersOrGroupsArray.length >= limit) {
							continue;
						}
					}
					
					makeRequest = false;
				}
			}
			
			return usersOrGroups;
		}
		finally
		{
			// Runs even when the request throws.
			update();
		}
	}

	/**
	 * Each of the two list calls runs its own authCheck and update.
	 */
	public List<UserOrGroup> getUserGroupList() {
		final Set<UserOrGroup> users = getUserOrGroupList(PssUserType.USER);
		final Set<UserOrGroup> groups = getUserOrGroupList(PssUserType.GROUP);
		
		// A group whose name matches a user's, ignoring case, is dropped here, because the set
		// keeps the entry it already holds.
		users.addAll(groups);
		
		LOG.trace("Received " + users.size() + " results.");
		
		return new ArrayList<UserOrGroup>(users);
	}
	
	public UserOrGroup createUserOrGroup(UserOrGroup user)
	{
		try
		{
			authCheck();
			// Only the user name is logged, and anonymise copies it unchanged.
			LOG.trace("Creating user/group " + user.anonymise(anonEnabled).getUserName() + "...");
			return httpClient.post(ApiUrls.getUserListUrl(), user, UserOrGroup.class);
		}
		finally
		{
			update();
		}
	}
	
	public void updateUserOrGroup(UserOrGroup user)
	{
		try
		{
			authCheck();
			LOG.trace("Updating user/group " + user.anonymise(anonEnabled).getUserName() + "...");
			httpClient.put(ApiUrls.getUserUrl(user.getId()), user);
		}
		finally
		{
			update();
		}
	}
	
	public void deleteUserOrGroup(UserOrGroup user)
	{
		try
		{
			authCheck();
			LOG.trace("Deleting user/group " + user.anonymise(anonEnabled).getUserName() + "...");
			httpClient.delete(ApiUrls.getUserUrl(user.getId()));
		}
		finally
		{
			update();
		}
	}
	
	public List<Role> getRoleList()
	{
		try
		{
			authCheck();
			LOG.trace("Fetching role list...");
			final List<Role> roles = Arrays.asList(httpClient.get(ApiUrls.getRoleListUrl(), Role[].class));
			LOG.trace("Received " + roles.size() + " results.");
			return roles;
		}
		finally
		{
			update();
		}
	}
	
	public void createAuditEntry(List<AuditLogEntry> entries)
	{
		try
		{
			authCheck();
			LOG.trace("Creating audit log entry...");
			// The whole list goes in one post.
			httpClient.post(ApiUrls.getAuditLogUrl(), entries);
		}
		finally
		{
			update();
		}
	}
	
	/**
	 * Builds one entry stamped with this host's name and the current time, then sends it through
	 * createAuditEntry, which runs its own authCheck and update.
	 */
	public void sendAuditEntryWithMessage(String message)
	{
		try {
			List<AuditLogEntry> auditEntries = new ArrayList<>();

			AuditLogEntry auditLogEntry = new AuditLogEntry();

			// getLocalHost can throw UnknownHostException; no entry is sent then, and the error is
			// only logged at trace level.
			auditLogEntry.setMachineName(InetAddress.getLocalHost().getHostName());
			auditLogEntry.setTimeStamp(System.currentTimeMillis());
			auditLogEntry.setEventType("MIDDLEWARE_EVENT");
			auditLogEntry.setMessage(message);

			auditEntries.add(auditLogEntry);
			createAuditEntry(auditEntries);
		} catch (UnknownHostException e) {
			LOG.trace("Error while creating audit entries: " + e.getMessage());
		}
	}
	
	/**
	 * A convenience method to create a role in the PSS without the caller needing to create a role entity (for model agnostic importers).
	 * @param name The name of the role to create.
	 * @return The id of the newly created role.
	 */
	public long createRole(String name) throws Throwable {
		try
		{
			authCheck();
			LOG.info("Creating role " + name);
			Role role = new Role();
			role.setName(name);
			// The posted role has only a name; the server's reply supplies the id.
			role = httpClient.post(ApiUrls.getRoleListUrl(), role, Role.class);
			if (role == null) {
				// Throws Error, not Exception, so catch blocks for Exception do not take it.
				throw new Error("Failed to create role " + name);
			}
			// getId unboxes, so a reply with no id throws NullPointerException.
			return role.getId();
		}
		finally
		{
			update();
		}
	}

	/**
	 * Replaces any earlier callback; passing null turns re-authentication off.
	 */
	public void setAuthCallback(Runnable authCallback)
	{
		this.authCallback = authCallback;
	}
	
	public void runAuthCallback()
	{
		// With no callback set, authCheck never authenticates.
		if (authCallback != null) {
			LOG.trace("Authenticating...");
			authCallback.run();
		}
	}

	/**
	 * Run the registered callback (if present) if the client hasn't been used in the last REAUTH_INTERVAL_MS milliseconds.
	 */
	void authCheck()
	{
		// Example: lastUsed 10000 and now 45000 gives 35000, over 30000, so the callback runs. A
		// gap of exactly 30000 does not.
		if (lastUsed == 0 || System.currentTimeMillis() - lastUsed > REAUTH_INTERVAL_MS)
		{
			runAuthCallback();
		}
	}
    
    /**
     * Update the instance to indicate when the instance was last used.
     */
    void update()
    {
		lastUsed = System.currentTimeMillis();
    }
	
}
