/*
 * Sends notifications by e-mail through a JavaMail session. initialise gathers the configured
 * name/value pairs into mail properties and builds the session; send relies on that and fails with
 * INIT_FAILURE until an initialise call has succeeded. Each send decrypts the stored password,
 * builds a UTF-8 message and passes it to sendMessage, which logs in only when SMTP authentication
 * is enabled. Rejected recipients become SEND_ERROR, and any other messaging failure becomes
 * SERVER_ERROR. getSession and sendMessage are protected and can be overridden to change how the
 * session is made or how the message leaves.
 */
package com.albenex.pss.manager.logic.notification;

import static com.albenex.pss.manager.logic.notification.NotificationException.NotificationFailureCause.INIT_FAILURE;
import static com.albenex.pss.manager.logic.notification.NotificationException.NotificationFailureCause.SEND_ERROR;
import static com.albenex.pss.manager.logic.notification.NotificationException.NotificationFailureCause.SERVER_ERROR;

import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.EmailProperty;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Sends notifications as e-mail through the SMTP server that the e-mail settings describe: the
 * mail properties (host, port, authentication, TLS), the sender address, and the user name and
 * the stored (encrypted) password for authentication.
 */
public class EmailMessageService implements MessageService {

	private static final Log LOG = Log.makeLog();

	protected final EmailProperties emailProperties;
	protected final Logic logic;

	/**
	 * Set only by a successful initialise; send treats null as "not initialised".
	 */
	private Properties properties;
	/**
	 * Built once in initialise and shared by every later send.
	 */
	private Session session;

	public EmailMessageService(EmailProperties emailProperties, Logic logic) throws ScrambleKeyMissingException, KeyInvalidException {
		this.emailProperties = emailProperties;
		this.logic = logic;
	}

	/**
	 * Reads the mail properties. Returns false when they name no SMTP host or there is no sender
	 * address, since nothing can be sent then.
	 */
	@Override
	public boolean initialise() throws NotificationException {
		Properties props = new Properties();
		if (emailProperties.emailProperties != null) {
			for (EmailProperty property : emailProperties.emailProperties) {
				// Entries with an empty name or a null value are skipped, while an empty-string
				// value is kept.
				if (StringUtil.isNotEmpty(property.property) && property.value != null) {
					props.put(property.property, property.value);
				}
			}
		}
		// Both checks run on the gathered properties, so a host given under any other property
		// name does not count.
		if (StringUtil.isEmpty(props.getProperty("mail.smtp.host")) || StringUtil.isEmpty(emailProperties.emailFrom)) {
			LOG.info("E-mail is not configured: no SMTP host or no sender address");
			return false;
		}
		// The fields are assigned only after both checks pass, so a failed call leaves them as
		// they were.
		properties = props;
		session = getSession(props);
		return true;
	}

	@Override
	public void send(NotificationMessage message) throws NotificationException {
		if (properties == null) {
			throw new NotificationException("E-mail service is not initialised", INIT_FAILURE);
		}
		if (StringUtil.isEmpty(message.getTo())) {
			throw new NotificationException("No e-mail address to send to", SEND_ERROR);
		}

		String password;
		try {
			// Decrypted on every send, even when SMTP authentication is off, so a decryption
			// failure stops sending in either case.
			password = EmailProperties.getDecryptedPassword(logic, emailProperties.emailPassword);
		} catch (Exception e) {
			throw new NotificationException("Cannot decrypt the e-mail password", INIT_FAILURE, e);
		}

		try {
			MimeMessage mimeMessage = new MimeMessage(session);
			mimeMessage.setFrom(new InternetAddress(emailProperties.emailFrom));
			mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(message.getTo()));
			// A null subject or content is sent as an empty string.
			mimeMessage.setSubject(StringUtil.trimToEmpty(message.getSubject()), StandardCharsets.UTF_8.name());
			String content = StringUtil.trimToEmpty(message.getContent());
			if (message.isSendAsHtml()) {
				mimeMessage.setContent(content, "text/html; charset=UTF-8");
			} else {
				mimeMessage.setText(content, StandardCharsets.UTF_8.name());
			}
			mimeMessage.setSentDate(DateUtil.getNow());
			sendMessage(session, mimeMessage, password);
		} catch (SendFailedException e) {
			// This catch must stay before the MessagingException one, because SendFailedException
			// is its subclass.
			throw new NotificationException("Could not send e-mail to " + message.getTo() + ": " + e.getMessage(), SEND_ERROR, e);
		} catch (MessagingException e) {
			throw new NotificationException("E-mail server error: " + e.getMessage(), SERVER_ERROR, e);
		}
	}

	protected Session getSession(Properties props) {
		return Session.getInstance(props);
	}

	/**
	 * Hands the message to the SMTP server, logging in when the settings ask for authentication.
	 */
	protected void sendMessage(Session session, MimeMessage mimeMessage, String password) throws MessagingException {
		// The user name from the settings is paired with the password decrypted in send.
		if (emailProperties.isSmtpAuthEnabled()) {
			Transport.send(mimeMessage, emailProperties.emailUsername, password);
		} else {
			Transport.send(mimeMessage);
		}
	}

	@Override
	public void shutdown() {
		// Each send opens and closes its own connection, so nothing stays open.
	}
}
