/*
 * Adds JSON persistence and key-string rendering to the DesFire key settings base: the nested user
 * type lets Hibernate store instances as JSON, and toKeyString flattens the fields into one
 * colon-separated string.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.rfid.model.RfidDesFireKeySettingsBase;

public class RfidDesFireKeySettings extends RfidDesFireKeySettingsBase {

	private static final long serialVersionUID = 1575046805652251707L;

	public static class RfidDesFireKeySettingsUserType extends JsonUserType<RfidDesFireKeySettings> {
		public RfidDesFireKeySettingsUserType() {
			super(RfidDesFireKeySettings.class);
		}
	}

	/**
	 * Joins nine fields with colons in a fixed order, with the key third; the stored key goes
	 * through encryptor.decrypt, so the result carries the decrypted key and any decryption
	 * exception reaches the caller.
	 */
	@Override
	public String toKeyString(KeyEncryptor encryptor) throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, EncryptionKeyException {
		return String.format(
				"%s:%s:%s:%s:%s:%s:%s:%s:%s",
				appId,
				keyIndex,
				encryptor.decrypt(key),
				keyType,
				keyMode,
				fileIndex,
				dataOffset,
				dataLength,
				commsMode);		
	}
	
}
