/*
 * Chooses the encryptors once at startup: a database core gets a KmsKeyEncryptor when the key
 * management service logic is active, else a CoreKeyEncryptor.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.Logic;

import javax.annotation.Nullable;

public record EncryptorSet(@Nullable BaseKeyEncryptor coreEncryptor, KeyEncryptor keyEncryptor) {

    public static EncryptorSet buildEncryptors(Logic logic) {
        if (logic.gridLogic().isDbCore()) {
            BaseKeyEncryptor encryptor = logic.keyManagementServiceLogic().isKmsActive()
                    ? new KmsKeyEncryptor(logic.keyManagementServiceLogic()) : new CoreKeyEncryptor(logic);
            // The same instance fills both slots, so core and key encryption share one key state.
            return new EncryptorSet(encryptor, encryptor);
        }
        // Without a database core, coreEncryptor stays null and keys go through the grid worker
        // encryptor.
        return new EncryptorSet(null, logic.gridLogic().getWorkerKeyEncryptor());
    }

}
