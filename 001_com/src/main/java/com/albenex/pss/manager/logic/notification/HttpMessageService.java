/*
 * Sends notifications as HTTP requests whose bodies are FreeMarker templates rendered from each
 * message's template model. The constructor loads named receivers from init settings. initialise
 * must run before send: it keeps the configured receivers, indexes them by event and compiles one
 * template per distinct template text. send renders and sends the request for every receiver of
 * the message's event, collects the failures, and rethrows the first only after all receivers have
 * been tried.
 */
package com.albenex.pss.manager.logic.notification;

import static com.albenex.pss.manager.logic.notification.NotificationException.NotificationFailureCause.INIT_FAILURE;
import static com.albenex.pss.manager.logic.notification.NotificationException.NotificationFailureCause.SEND_ERROR;
import static com.albenex.pss.rug.freemarker.FmLayout.FREEMARKER_VERSION;
import static com.albenex.pss.util.StringUtil.isNotEmpty;

import com.albenex.pss.manager.logic.notification.NotificationLogic.NotificationEvent;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpRequest;
import com.albenex.pss.util.http.HttpSimpleRequest;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request.Content;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;

public class HttpMessageService implements MessageService {

	private static final Log LOG = Log.makeLog();

	private final Map<String,NotificationReceiver> namedReceivers = new HashMap<>();
	private final Map<NotificationEvent,List<NotificationReceiver>> eventReceivers = new HashMap<>();
	/**
	 * Keyed by the template source text itself, so receivers with identical text share one
	 * compiled Template.
	 */
	private final Map<String,Template> templates = new HashMap<>();
	private final HttpClient client;

	public HttpMessageService(InitSettings initSettings,HttpClient client) {
		this.client = client;
		try {
			namedReceivers.putAll(initSettings.getHttpNotificationReceivers());
		} catch (Throwable e) {
			LOG.error("Error getting http notification receivers");
			namedReceivers.clear();
		}
	}

	@Override
	public void send(NotificationMessage message) throws NotificationException {
		List<NotificationReceiver> events = eventReceivers.get(message.getEvent());
		List<NotificationException> exceptions = new ArrayList<>();
		// An event with no receivers is silently a no-op.
		if (events != null && !events.isEmpty()) {
			for (NotificationReceiver receiver : events) {
				try {
					StringWriter writer = new StringWriter();
					// Present because validateReceivers compiled a template for every receiver it
					// registered.
					Template template = templates.get(receiver.template);
					template.process(message.getTemplateModel(), writer);
					HttpRequest request = newHttpRequest(receiver,writer);
					request.send(2*1024*1024);
				} catch (Exception e) {
					exceptions.add(new NotificationException("Error sending http notification to : " + receiver.endpoint, 
															  SEND_ERROR, 
															  e));
				}
			}
			if (!exceptions.isEmpty()) {
				// Only the first failure is thrown and the others are dropped, but every receiver
				// has already been attempted.
				throw exceptions.get(0);
			}
		}
	}

	HttpRequest newHttpRequest(NotificationReceiver receiver, StringWriter writer) {
		// The method string comes from NotificationReceiver, which stores it upper-cased in
		// HttpMethod form.
		return new HttpSimpleRequest(client,
									 receiver.endpoint,
									 HttpMethod.fromString(receiver.method),
									 null) {
			@Override
			protected Content getContentProvider() throws IOException {
				// Uses the receiver's content type, which defaults to plain text UTF-8; with none
				// set the body is sent with the library's default type.
				if (isNotEmpty(receiver.contentType)) {
					return new StringRequestContent(receiver.contentType,writer.toString(),StandardCharsets.UTF_8);
				} else {
					return new StringRequestContent(writer.toString(),StandardCharsets.UTF_8);
				}
			}
		};
	}

	@Override
	public boolean initialise() throws NotificationException {
		return validateReceivers();
	}

	boolean validateReceivers() throws NotificationException {
		// Unconfigured receivers are dropped here, so they never appear under any event.
		List<NotificationReceiver> receivers = new ArrayList<>(namedReceivers.values()).stream().filter(r -> r.configured()).toList();
		for (NotificationReceiver receiver : receivers) {
			for (NotificationEvent event : receiver.events) {
				// One list per event; a receiver subscribed to several events is added to each
				// list.
				List<NotificationReceiver> receiverList = eventReceivers.computeIfAbsent(event, s -> new ArrayList<>());
				if (!templates.containsKey(receiver.template)) {
					try {
						createTemplate(receiver);
					} catch (IOException e) {
						throw new NotificationException("Error processing template for receiver : " + receiver.name,
									                    INIT_FAILURE,
									                    e);
					}
				}
				receiverList.add(receiver);
			}
		}
		// True when at least one configured receiver registered for some event.
		return !eventReceivers.isEmpty();
	}

	void createTemplate(NotificationReceiver receiver) throws IOException {
		Configuration config = new Configuration(FREEMARKER_VERSION);
		StringTemplateLoader loader = new StringTemplateLoader();
		// Each template gets its own Configuration and loader holding a single entry named
		// "template"; the receiver's value is template source, not a path.
		loader.putTemplate("template", receiver.template);
		config.setTemplateLoader(loader);
		templates.put(receiver.template, config.getTemplate("template"));
	}

	@Override
	public void shutdown() {
		// Nothing to shutdown in this implementation.
	}

	public boolean hasReceiversForEvent(NotificationEvent event) {
		// Meaningful only after initialise has filled the event index.
		return eventReceivers.containsKey(event);
	}

}
