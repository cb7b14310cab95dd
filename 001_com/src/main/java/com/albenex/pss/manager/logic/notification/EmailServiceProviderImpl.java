/*
 * Builds email services from a copy of the given settings with an SMTP transport protocol property
 * appended, so the caller's property list is not modified. Under JUnit it returns the logging-only
 * subclass, which records messages instead of sending them; otherwise it returns a real
 * EmailMessageService. Both constructors receive the shared Logic.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.EmailProperty;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;

import java.util.ArrayList;

public class EmailServiceProviderImpl implements EmailServiceProvider {

	private static final EmailProperty smtpTransportProtocol = new EmailProperty("mail.transport.protocol","smtp");

	private final Logic logic;

	public EmailServiceProviderImpl(Logic logic) {
		this.logic = logic;
	}

	@Override
	public EmailMessageService createEmailService(EmailProperties emailProperties) 
																				  throws ScrambleKeyMissingException,
																						 KeyInvalidException {
		EmailProperties copy = new EmailProperties();
		copy.emailUsername = emailProperties.emailUsername;
		copy.emailFrom = emailProperties.emailFrom;
		// A null property list becomes an empty one, so the append below cannot fail.
		copy.emailProperties = emailProperties.emailProperties != null ? 
				new ArrayList<>(emailProperties.emailProperties) : new ArrayList<>();
		copy.emailProperties.add(smtpTransportProtocol);
		// The password is copied as given; the key exceptions come only from the service
		// constructors.
		copy.emailPassword = emailProperties.emailPassword;
		return instantiateEmailService(copy);
	}

	private EmailMessageService instantiateEmailService(EmailProperties emailProperties)
																						throws ScrambleKeyMissingException,
																							   KeyInvalidException {
		// Chosen at each call, so tests get the recording service without any separate
		// configuration.
		if (OsUtil.RUNNING_IN_JUNIT) {
			return new LoggingOnlyEmailMessageService(emailProperties, logic);
		} else {
			return new EmailMessageService(emailProperties, logic);
		}
	}

}
