/*
 * Serializable holder of service uptime, public and listen web URIs, and warnings, all in public
 * mutable fields.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.model.monitor.Warning;

import java.io.Serializable;
import java.util.Collection;

public class ServiceStatus implements Serializable {
	private static final long serialVersionUID = 7088704626285632641L;
	public long uptime;
	public String publicWebUri;
	public String listenWebUri;
	public Collection<Warning> warnings;
}
