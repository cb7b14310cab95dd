/*
 * Sends SMS notifications through the Twilio library using an API key, secret and sender taken
 * from init settings. initialise treats all three empty as not configured and only some empty as
 * an error. Otherwise it initialises the Twilio client, which send relies on. send uses the sender
 * as a PhoneNumber when it is all digits and as a plain string otherwise, mapping library errors
 * to NotificationException.
 */
package com.albenex.pss.manager.logic.notification;

import static com.albenex.pss.manager.logic.notification.NotificationException.NotificationFailureCause.INIT_FAILURE;
import static com.albenex.pss.manager.logic.notification.NotificationException.NotificationFailureCause.SEND_ERROR;
import static com.albenex.pss.manager.logic.notification.NotificationException.NotificationFailureCause.SERVER_ERROR;
import static com.albenex.pss.util.StringUtil.isEmpty;

import com.albenex.pss.manager.model.InitSettings;
import com.twilio.Twilio;
import com.twilio.exception.ApiConnectionException;
import com.twilio.exception.ApiException;
import com.twilio.exception.AuthenticationException;
import com.twilio.rest.api.v2010.account.Message;
import com.twilio.type.PhoneNumber;

import org.apache.commons.lang3.math.NumberUtils;

public class TwilioMessageService implements MessageService {

	private String apiKey;
	private String apiSecret;
	private String from;
	private PhoneNumber phoneFrom;

	public TwilioMessageService(InitSettings initSettings) {
		this(initSettings.getSmsApiKey(),initSettings.getSmsApiSecret(),initSettings.getSmsFrom());
	}

	public TwilioMessageService(String apiKey, String apiSecret, String from) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.from = from;
		// isDigits rejects a leading "+" or spaces, so such senders take the plain-string path in
		// send.
		if (NumberUtils.isDigits(from)) {
			this.phoneFrom = new PhoneNumber(this.from);
		} else {
			this.phoneFrom = null;
		}
	}

	@Override
	public boolean initialise() throws NotificationException {
		// All three empty returns false, meaning SMS is simply unused; any partial configuration
		// throws instead.
		if (isEmpty(apiKey) && isEmpty(apiSecret) && isEmpty(from)) {
			return false;
		} else if (isEmpty(apiKey) || isEmpty(apiSecret) || isEmpty(from)) {
			throw new NotificationException("Twilio missing configuration.",INIT_FAILURE);
		} else {
			try {
				Twilio.init(apiKey, apiSecret);
			} catch (AuthenticationException e) {
				throw new NotificationException("Invalid Configuration.",
											    INIT_FAILURE,
											    e);
			}
		}
		return true;
	}

	@Override
	public void shutdown() {
		// Nothing to shutdown in this implementation.
	}

	@Override
	public void send(NotificationMessage message) throws NotificationException {
		try {
			PhoneNumber phoneTo = new PhoneNumber(message.getTo());
			if (phoneFrom != null) {
				// A non-null created message counts as sent; a null result falls through to the
				// SEND_ERROR at the end.
				if (Message.creator(phoneTo,phoneFrom,message.getContent()).create() != null) {
					return;
				}
			} else {
				if (Message.creator(phoneTo,from,message.getContent()).create() != null) {
					return;
				}
			}
		} catch (ApiConnectionException e) {
			throw new NotificationException(e.getMessage(),SERVER_ERROR,e);
		} catch (ApiException e) {
			// A 401 status gets a fixed authentication message; the status code may be null and is
			// checked first.
			if (e.getStatusCode() != null && e.getStatusCode().intValue() == 401) {
				throw new NotificationException("Sms authentication failed",SERVER_ERROR,e);
			} else {
				throw new NotificationException(e.getMessage(),SERVER_ERROR,e);
			}
		}
		throw new NotificationException("Could not send message: " + message.getTo(),SEND_ERROR);
	}

}
