/*
 * Immutable steganography settings, validated as they are built: when download steganography is
 * enabled, every executable and HSM field must be non-empty, otherwise construction fails with a
 * SteganographyException naming all the empty fields. When it is disabled, any field may be null.
 * The Builder collects values through fluent setters and hands them to the canonical constructor,
 * so build() runs the same check.
 */
package com.albenex.pss.manager.logic.steganography;

import com.albenex.pss.util.StringUtil;

import java.util.stream.Stream;

public record SteganographyConfig(
        boolean enabledAtDownload,
        String executablePath,
        String hsmUsername,
        String hsmPassword,
        String hsmKeyId,
        String hsmHost,
        Long hsmPort) {

    /**
     * Compact constructor, so the check also runs for direct construction, not only through the
     * Builder.
     */
    public SteganographyConfig {
        if (enabledAtDownload) {
            // Each field is paired with its name so all failures are reported at once, in
            // declaration order; a null port stays null and so counts as empty. For example, null
            // hsmKeyId and hsmHost give "the following fields are empty: hsmKeyId, hsmHost".
            var emptyFields = Stream.of(
                    new FieldNameToValue("executablePath", executablePath),
                    new FieldNameToValue("hsmUsername", hsmUsername),
                    new FieldNameToValue("hsmPassword", hsmPassword),
                    new FieldNameToValue("hsmKeyId", hsmKeyId),
                    new FieldNameToValue("hsmHost", hsmHost),
                    new FieldNameToValue("hsmPort", hsmPort != null ? hsmPort.toString() : null))
                    .filter(entry -> StringUtil.isEmpty(entry.value))
                    .map(FieldNameToValue::fieldName)
                    .toList();
            if (!emptyFields.isEmpty()) {
                throw new SteganographyException("Steganography is enabled but the following fields are empty: "
                        + String.join(", ", emptyFields));
            }
        }
    }

    /**
     * Pairs a field's name with its text value for the emptiness check.
     */
    private record FieldNameToValue(String fieldName, String value) {}

    public static class Builder {
        private boolean enabledAtDownload;
        private String executablePath;
        private String hsmUsername;
        private String hsmPassword;
        private String hsmKeyId;
        private String hsmHost;
        private Long hsmPort;

        public Builder enabledAtDownload(boolean enabledAtDownload) {
            this.enabledAtDownload = enabledAtDownload;
            return this;
        }

        public Builder executablePath(String executablePath) {
            this.executablePath = executablePath;
            return this;
        }

        public Builder hsmUsername(String hsmUsername) {
            this.hsmUsername = hsmUsername;
            return this;
        }

        public Builder hsmPassword(String hsmPassword) {
            this.hsmPassword = hsmPassword;
            return this;
        }

        public Builder hsmKeyId(String hsmKeyId) {
            this.hsmKeyId = hsmKeyId;
            return this;
        }

        public Builder hsmHost(String hsmHost) {
            this.hsmHost = hsmHost;
            return this;
        }

        public Builder hsmPort(Long hsmPort) {
            this.hsmPort = hsmPort;
            return this;
        }

        /**
         * Unset fields stay false or null, so building with no setters gives a disabled config
         * that passes validation.
         */
        public SteganographyConfig build() {
            return new SteganographyConfig(
                    enabledAtDownload,
                    executablePath,
                    hsmUsername,
                    hsmPassword,
                    hsmKeyId,
                    hsmHost,
                    hsmPort);
        }
    }
}
