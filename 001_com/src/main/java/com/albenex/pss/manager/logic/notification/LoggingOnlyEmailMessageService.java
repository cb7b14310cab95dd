/*
 * Test double of the email service that reports itself initialised, returns no mail session and,
 * instead of sending, appends each MimeMessage to a public list. Each message is then passed to
 * the registered listeners in registration order. Constructing it asserts the JUnit flag when
 * assertions are enabled.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LoggingOnlyEmailMessageService extends EmailMessageService {

	public List<MimeMessage> messages = new ArrayList<>();
	public List<SendMessageListener> listeners = new ArrayList<>();

	public void clearListeners() {
		listeners.clear();
	}

	@Override
	public boolean initialise() throws NotificationException {
		return true;
	}

	public LoggingOnlyEmailMessageService(EmailProperties emailProperties, Logic logic) throws ScrambleKeyMissingException,
																									  KeyInvalidException {
		super(emailProperties, logic);
		assert OsUtil.RUNNING_IN_JUNIT;
	}

	@Override
	protected void sendMessage(Session session, MimeMessage mimeMessage, String password)
																	throws MessagingException {
		// The session and password are ignored, so nothing leaves the process.
		messages.add(mimeMessage);
		listeners.forEach( listener -> {
			listener.sendMessage(mimeMessage);
		});
	}

	@Override
	protected Session getSession(Properties props) {
		return null;
	}

	public void addSendMessageListener(SendMessageListener listener) {
		// Listeners stay registered until clearListeners, so a test should clear them to avoid
		// leaking into later tests.
		listeners.add(listener);
	}

	public interface SendMessageListener {
		void sendMessage(MimeMessage mimeMessage);
	}

}
