package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.notification.NotificationLogic.NotificationEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * A notification to send: the recipient (an e-mail address or a mobile number, set per recipient
 * by the sender), subject and content, and, for HTTP receivers, the event and the values their
 * templates use.
 */
public class NotificationMessage {

	private String to;
	private String subject;
	private String content;
	private boolean sendAsHtml;
	private NotificationEvent event;
	/**
	 * Never null. Values are added or replaced by name. getTemplateModel returns this same map, so
	 * changes made through it show here.
	 */
	private final Map<String, Object> templateModel = new HashMap<>();

	public NotificationMessage() {
	}

	/**
	 * The argument order is content, subject, recipient, which differs from the field order.
	 */
	public NotificationMessage(String content, String subject, String to) {
		this.content = content;
		this.subject = subject;
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isSendAsHtml() {
		return sendAsHtml;
	}

	public void setSendAsHtml(boolean sendAsHtml) {
		this.sendAsHtml = sendAsHtml;
	}

	public NotificationEvent getEvent() {
		return event;
	}

	public void setEvent(NotificationEvent event) {
		this.event = event;
	}

	public void setTemplateValue(String name, Object value) {
		templateModel.put(name, value);
	}

	public Map<String, Object> getTemplateModel() {
		return templateModel;
	}

	@Override
	public String toString() {
		// Leaves out the content and template values, showing only recipient and subject.
		return "NotificationMessage[to=" + to + ", subject=" + subject + "]";
	}
}
