/*
 * Loads, creates and caches the estate BLE key. The stored record is read from the database on
 * first use. If no record exists, a random key is generated, encrypted through the KeyEncryptor
 * and saved, unless keys come from CVM replication. The decrypted bytes are cached separately from
 * the record. All cache access except clearCache is synchronized on the instance.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.security.GeneralSecurityException;
import java.util.Set;

public class BleKeyLogic extends BaseLogic {

   private static final Log LOG = Log.makeLog();

   /**
    * Length in bytes of a newly generated key, which is 256 bits.
    */
   private static final int ESTATE_BLE_KEY_SIZE = 32;

   private final KeyEncryptor keyEncryptor;
   private StoredPrivateKey estateBleKeyRecord;
   /**
    * Decrypted key bytes. clearCache resets only this field, so the next call decrypts the cached
    * record again without touching the database.
    */
   private byte[] estateBleKey;

   protected BleKeyLogic(Logic logic, PssServerListenerSet listeners, KeyEncryptor keyEncryptor) {
      super(logic, listeners);
      this.keyEncryptor = keyEncryptor;
   }

   public boolean isBleKeyIdValid(long bleId) throws GeneralSecurityException, ScrambleKeyMissingException {
      return getEstateBleKeyRecord().getId() == bleId;
   }

   /**
    * The result is cached only after the commit succeeds, so a failed commit leaves the next call
    * to retry the lookup or creation.
    */
   public synchronized StoredPrivateKey getEstateBleKeyRecord() throws GeneralSecurityException, ScrambleKeyMissingException {
      if (this.estateBleKeyRecord != null) {
         return this.estateBleKeyRecord;
      }
      try (PssHibernateThreadContext ctxt = getContext()) {
         StoredPrivateKey key = ctxt.db.privateKeys.find(StoredPrivateKeyType.ESTATE_BLE_KEY);
         if (key == null) {
            // Sites that receive keys by replication must not invent their own, so a missing key
            // is an error there.
            if (logic.replicationLogic().areKeysReplicatedFromCvm()) {
               throw new GeneralSecurityException("Cannot generate estate BLE key at site");
            }
            byte[] estateBleKey = StringUtil.generateSecureRandomBytes(ESTATE_BLE_KEY_SIZE);
            key = new StoredPrivateKey(StoredPrivateKeyType.ESTATE_BLE_KEY, keyEncryptor, estateBleKey);
            ctxt.db.privateKeys.save(key);
            // Listeners are told about the new key only after the transaction commits.
            ctxt.onCommit(this::fireCompanionAppCaChange);
         }
         ctxt.commit();
         this.estateBleKeyRecord = key;
         return this.estateBleKeyRecord;
      } catch (EncryptionKeyException | EncryptionFailureException e) {
         LOG.error(e, "Error during encryption of the private key");
         throw new GeneralSecurityException("Error during encryption of the private key", e);
      }
   }

   private void fireCompanionAppCaChange() {
      ConfigChangeInfo cci = new ConfigChangeInfo();
      cci.companionAppCaKeysUpdated = true;
      this.listeners.fireConfigurationChanged(cci);
   }

   /**
    * Decrypts the record's scrambled key with the record's own key id. A decryption failure
    * becomes a GeneralSecurityException and leaves the cache empty.
    */
   public synchronized byte[] getEstateBleKey() throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
      if (this.estateBleKey == null) {
         StoredPrivateKey pk = getEstateBleKeyRecord();
         try {
            this.estateBleKey = this.keyEncryptor.decryptBytes(pk.getKeyId(), pk.getScrambledPrivateKey());
         } catch (KeyInvalidException | DecryptionFailureException e) {
            LOG.error(e, "Could not decode estate BLE key");
            throw new GeneralSecurityException("Could not decode estate BLE key");
         }
      }
      return this.estateBleKey;
   }

   public synchronized long getEstateBleKeyId() throws GeneralSecurityException, ScrambleKeyMissingException {
      StoredPrivateKey pk = getEstateBleKeyRecord();
      return pk.getId();
   }

   public synchronized boolean isInvalidEstateBleKeyId(long ekid) {
      try {
         StoredPrivateKey pk = getEstateBleKeyRecord();
         return ekid != pk.getId();
      } catch (GeneralSecurityException | ScrambleKeyMissingException e) {
         // an unreadable key does not mark the id as invalid
         return false;
      }
   }

   void clearCache() {
      this.estateBleKey = null;
   }

   /**
    * Clears both caches before deleting the rows, so later calls find nothing and create a new
    * key.
    */
   synchronized void deleteAll() {
      estateBleKey = null;
      estateBleKeyRecord = null;
      try (PssHibernateThreadContext ctxt = getContext()) {
         ctxt.db.privateKeys.deleteAllOfType(Set.of(StoredPrivateKeyType.ESTATE_BLE_KEY));
         ctxt.commit();
      }
   }

}
