/*
 * Describes one HTTP notification target built from named string parameters, with defaults of POST
 * and a plain-text UTF-8 content type. Parameters arrive one at a time through setParameter.
 * configured reports whether the result is usable, and HttpMessageService registers only receivers
 * for which it is true.
 */
package com.albenex.pss.manager.logic.notification;

import static com.albenex.pss.util.StringUtil.areEqual;
import static com.albenex.pss.util.StringUtil.isEmpty;
import static com.albenex.pss.util.StringUtil.isNotEmpty;

import com.albenex.pss.manager.logic.notification.NotificationLogic.NotificationEvent;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.http.HttpMethod;

public class NotificationReceiver {

	public String name;
	public String endpoint;
	public String method = "POST";
	public Set<NotificationEvent> events = new HashSet<>();
	public String template;
	public String contentType = "text/plain; charset=utf-8";

	public NotificationReceiver(String name) {
		this.name = name;
	}

	public void setParameter(String param, String value) {
		// Empty values are ignored, so the defaults survive a blank setting.
		if (isEmpty(value)) {
			return;
		}
		// Keys are matched case-sensitively in lower case; unknown keys are ignored.
		switch (param) {
		case "endpoint" : setEndpoint(value); break;
		case "method" : setMethod(value); break;
		case "event" : setEvent(value); break;
		case "template" : setTemplate(value); break;
		case "contenttype" : setContentType(value); break;
		default : break;
		}
	}

	private void setEndpoint(String value) {
		this.endpoint = value;
	}

	private void setMethod(String value) {
		HttpMethod httpMethod = HttpMethod.fromString(value.toUpperCase());
		// An unrecognised method becomes null, which makes configured return false.
		this.method = httpMethod != null ? httpMethod.asString() : null;
	}

	private void setEvent(String value) {
		// Tokens are not trimmed, so "a, b" yields " b", which matches no event name; unmatched
		// tokens are skipped and events accumulate across calls.
		String[] values = value.toLowerCase().split(",");
		for (String ev : values) {
			ev = ev.toLowerCase();
			for (NotificationEvent event : NotificationEvent.values()) {
				if (areEqual(event.getName(),ev)) {
					this.events.add(event);
					break;
				}
			}
		}
	}

	private void setTemplate(String value) {
		this.template = value;
	}

	private void setContentType(String value) {
		this.contentType = value;
	}

	public boolean configured() {
		return isNotEmpty(endpoint) && isNotEmpty(method) && isNotEmpty(template) && isNotEmpty(contentType) &&!events.isEmpty();
	}

}
