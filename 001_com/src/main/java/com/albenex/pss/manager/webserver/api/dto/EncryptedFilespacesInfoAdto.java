/*
 * Maps each file space in the given list, in order, to an EncryptedFilespaceInfoAdto and wraps the
 * resulting unmodifiable list.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.filesystem.FileSpace;

import java.util.List;

public record EncryptedFilespacesInfoAdto(List<EncryptedFilespaceInfoAdto> filespaces) {
    public static EncryptedFilespacesInfoAdto forSpaces(final List<FileSpace> spaces) {
        return new EncryptedFilespacesInfoAdto(spaces.stream().map(EncryptedFilespaceInfoAdto::forFilespace).toList());
    }
}
