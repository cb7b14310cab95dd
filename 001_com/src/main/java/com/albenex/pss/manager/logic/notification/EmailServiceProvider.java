/*
 * Abstraction for building an EmailMessageService from email settings; creation can fail with a
 * missing scramble key or an invalid key, which callers must handle.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.EmailProperties;

public interface EmailServiceProvider {

	public EmailMessageService createEmailService(EmailProperties emailProperties)
																				  throws ScrambleKeyMissingException,
																						 KeyInvalidException;

}
