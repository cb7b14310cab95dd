package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.util.UUID;

/**
 * Who does an action and from where: the audit user and the client (machine name or address) that
 * every audit entry of the action records. A null user or client is written as the system user and
 * an empty client (see AuditEntry).
 */
public class AuditSession implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Actions that the server does by itself.
	 */
	public static final AuditSession SYSTEM = new AuditSession(AuditUser.SYSTEM_USER, null);

	/**
	 * System actions whose changes leave no audit record (AuditStatus.NO_AUDIT_UPDATE).
	 */
	public static final AuditSession NO_AUDIT = new AuditSession(AuditUser.SYSTEM_USER_NO_AUDIT, null);

	/**
	 * Sent by this server's own site proxy in the X-PSS-Proxy header, so that the client address
	 * that the proxy forwards in X-Forwarded-For is trusted. It is made anew at each start and never
	 * leaves the process.
	 */
	public static final String LOCAL_PROXY_SECRET_VALUE = UUID.randomUUID().toString();

	private static final String PROXY_HEADER = "X-PSS-Proxy";
	private static final String FORWARDED_FOR_HEADER = "X-Forwarded-For";

	public final AuditUser user;
	public final String client;

	public AuditSession(AuditUser user, String client) {
		this.user = user;
		this.client = client;
	}

	public static AuditSession from(AuditUser user, HttpServletRequest request) {
		return new AuditSession(user, getClientName(request));
	}

	/**
	 * The address of the client of a web request. A request from this server's own proxy carries
	 * the secret and the address of the client it acts for; any other request is named by the
	 * address it comes from, whatever forwarding header it sends.
	 */
	public static String getClientName(HttpServletRequest request) {
		// No request gives a null client, which entries record as an empty client.
		if (request == null) {
			return null;
		}
		// X-Forwarded-For is only believed when the request carries this process's secret. Any
		// client can send that header, so without the check a client could choose the address its
		// actions are recorded under.
		if (LOCAL_PROXY_SECRET_VALUE.equals(request.getHeader(PROXY_HEADER))) {
			String forwardedFor = request.getHeader(FORWARDED_FOR_HEADER);
			if (!StringUtil.isEmpty(forwardedFor)) {
				// The first address is the original client
				return forwardedFor.split(",")[0].trim();
			}
		}
		// Also reached when the proxy sends no forwarded address, or an empty one.
		return request.getRemoteAddr();
	}

	public AuditUser getUser() {
		return user;
	}

	public String getClient() {
		return client;
	}

	public PssUserOrGroup getPssUser() {
		return user == null ? null : user.getPssUser();
	}

	/**
	 * The user's name as audit entries show it, or null without a user.
	 */
	public String getUsername() {
		return user == null ? null : user.toString();
	}

	@Override
	public String toString() {
		return "[" + client + "]:" + getUsername();
	}
}
