/*
 * Maps a verification status response and answers whether it is verified and which verification
 * methods it lists.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

import java.util.List;

public class ResponseVerificationStatusDto {
    public Data data;

    public static class Data {
        public String validUntil;
        public boolean verified;
        public List<VerificationMethod> verificationMethods;
    }

    public ResponseVerificationStatusDto() {}

    /**
     * Builds a response with exactly one method; List.of gives an immutable list and throws on a
     * null method.
     */
    public ResponseVerificationStatusDto(String validUntil, boolean verified, VerificationMethod verificationMethod) {
        this.data = new Data();
        this.data.validUntil = validUntil;
        this.data.verified = verified;
        this.data.verificationMethods = List.of(verificationMethod);
    }

    /**
     * Every getter here dereferences data, so data must first be set by the constructor or by
     * deserialization.
     */
    public String getValidUntil() {
        return data.validUntil;
    }

    public boolean isVerified() {
        return data.verified;
    }

    public boolean hasClientIdVerification() {
        return data.verificationMethods.contains(VerificationMethod.clientId);
    }

    public boolean hasEmailVerification() {
        return data.verificationMethods.contains(VerificationMethod.email);
    }
}
