/*
 * Maps a verification token response and exposes the token and its validUntil text from data; both
 * getters require data to be set.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

public class ResponseVerificationTokenDto {
    public Data data;

    public static class Data {
        public String token;
        public String validUntil;
    }

    public ResponseVerificationTokenDto() {}

    public ResponseVerificationTokenDto(String token, String validUntil) {
        this.data = new Data();
        this.data.token = token;
        this.data.validUntil = validUntil;
    }

    public String getToken() {
        return data.token;
    }

    public String getValidUntil() {
        return data.validUntil;
    }
}
