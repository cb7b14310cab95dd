/*
 * Maps a transfer session response, with every setting nested under data. Two getters walk data,
 * securityMode and config to reach the one-time-password mode and password.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

import java.util.List;

public class ResponseTransferSessionDto {
    public Data data;

    public static class Data {
        public SenderDto sender;
        public RecipientsDto recipients;
        public String expirationDate;
        public SecurityModeDto securityMode;
        public TransferNotificationMessageDto notificationMessage;
        public String senderLanguage;
        public String recipientLanguage;
        public boolean showFileNames;
        public boolean showZipFileContent;
        public boolean sendDownloadNotifications;
        public boolean sendDownloadSummary;
        public boolean sendUploadSummary;
        public boolean sendRecipientNotification;
        public String classificationId;
        public String fileChecksumAlgorithm;
        public String confidentialMessageFileId;
        public List<TransferSessionFileDto> files;
    }

    /**
     * Returns null rather than throwing when any of data, securityMode or config is absent, so
     * null means unset at any of those levels.
     */
    public OneTimePasswordSecurityMode getPasswordMode() {
        if (data != null) {
            if (data.securityMode != null) {
                if (data.securityMode.config != null) {
                    return data.securityMode.config.passwordMode;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same null-safe walk as getPasswordMode; a null result cannot tell a missing
     * password apart from a missing config.
     */
    public String getPassword() {
        if (data != null) {
            if (data.securityMode != null) {
                if (data.securityMode.config != null) {
                    return data.securityMode.config.password;
                }
            }
        }
        return null;
    }
}
