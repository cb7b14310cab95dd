/*
 * Holds the settings for reading one DESFire card file as public strings, with value equality over
 * all nine fields and a conversion to one colon-separated string. The copy constructor, equals,
 * hashCode and toKeyString each list the fields separately, so a new field must be added to all
 * four. The key field is passed through a KeyEncryptor's decrypt only when the string is built, so
 * it is stored in whatever form that decrypt accepts.
 */
package com.albenex.pss.manager.rfid.model;

import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;

import java.io.Serializable;
import java.util.Objects;

public class RfidDesFireKeySettingsBase implements Serializable {
    private static final long serialVersionUID = -2317702842016120386L;

    public String key;
    public String appId;
    public String keyIndex;
    public String keyType;
    public String keyMode;
    public String fileIndex;
    public String dataOffset;
    public String dataLength;
    public String commsMode;

    public RfidDesFireKeySettingsBase() {}

    /**
     * Copies field by field; Strings are immutable, so sharing the references is enough. A null
     * argument throws NullPointerException.
     */
    public RfidDesFireKeySettingsBase(RfidDesFireKeySettingsBase keySettings) {
        key = keySettings.key;
        appId = keySettings.appId;
        keyIndex = keySettings.keyIndex;
        keyType = keySettings.keyType;
        keyMode = keySettings.keyMode;
        fileIndex = keySettings.fileIndex;
        dataOffset = keySettings.dataOffset;
        dataLength = keySettings.dataLength;
        commsMode = keySettings.commsMode;
    }

    @Override
    public boolean equals(Object o) {
        // Requires an exact class match, so a subclass instance never equals a base instance even
        // when every field value matches.
        if (o == null || getClass() != o.getClass()) return false;
        RfidDesFireKeySettingsBase that = (RfidDesFireKeySettingsBase) o;
        return Objects.equals(key, that.key) && Objects.equals(appId, that.appId) && Objects.equals(keyIndex, that.keyIndex) && Objects.equals(keyType, that.keyType) && Objects.equals(keyMode, that.keyMode) && Objects.equals(fileIndex, that.fileIndex) && Objects.equals(dataOffset, that.dataOffset) && Objects.equals(dataLength, that.dataLength) && Objects.equals(commsMode, that.commsMode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, appId, keyIndex, keyType, keyMode, fileIndex, dataOffset, dataLength, commsMode);
    }

    /**
     * The output order is appId, keyIndex, decrypted key, keyType, keyMode, fileIndex, dataOffset,
     * dataLength, commsMode, and a null field is written as the text null. Any exception from
     * decrypt reaches the caller.
     */
    public String toKeyString(KeyEncryptor encryptor) throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, EncryptionKeyException {
        return String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s", appId, keyIndex, encryptor.decrypt(key), keyType, keyMode, fileIndex, dataOffset, dataLength, commsMode);
    }
}
