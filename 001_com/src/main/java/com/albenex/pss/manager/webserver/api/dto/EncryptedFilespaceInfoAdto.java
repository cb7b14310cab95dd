/*
 * Summarizes one file space for encryption reporting: its name, path, category enum name and the
 * key id of its encryption key.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;

import java.util.Optional;

public record EncryptedFilespaceInfoAdto(
        String name,
        String path,
        String category,
        String uidOnKms
) {
    /**
     * Category and key id become null when the file space has no category or no encryption key,
     * instead of throwing.
     */
    static EncryptedFilespaceInfoAdto forFilespace(final FileSpace source) {
        return new EncryptedFilespaceInfoAdto(
                source.getName(),
                source.getPath(),
                Optional.ofNullable(source.getCategory()).map(Enum::name).orElse(null),
                Optional.ofNullable(source.getEncryptionKey()).map(FileSpaceEncryptionKey::getKeyId).orElse(null));
    }
}
