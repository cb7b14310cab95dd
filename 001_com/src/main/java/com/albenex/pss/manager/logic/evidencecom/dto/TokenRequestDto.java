/*
 * Holds an OAuth client-credentials request: grant_type starts as client_credentials, and the id
 * and secret come from the two-argument constructor. asFields copies the three values into a Jetty
 * Fields collection, the form-parameter shape that Jetty's HTTP client accepts.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import org.eclipse.jetty.util.Fields;

public class TokenRequestDto {

    public String grant_type = "client_credentials";
    public String client_id;
    public String client_secret;

    public TokenRequestDto() {
    }


    public TokenRequestDto(String clientId, String clientSecret) {
        this.client_id = clientId;
        this.client_secret = clientSecret;
    }


    /**
     * Builds a new Fields object on each call, adding grant_type, client_id and client_secret in
     * that order.
     */
    public Fields asFields() {
        Fields fields = new Fields();

        fields.add("grant_type" , grant_type);
        fields.add("client_id" , client_id);
        fields.add("client_secret" , client_secret);

        return fields;
    }
}
