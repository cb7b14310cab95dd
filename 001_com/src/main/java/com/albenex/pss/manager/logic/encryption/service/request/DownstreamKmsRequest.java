package com.albenex.pss.manager.logic.encryption.service.request;

/**
 * A request ready to send to the downstream KMS: the operation names and the JSON body (the KMIP
 * JSON encoding of a request message). toString gives the operations only, since the body holds
 * the credentials and the data.
 */
public class DownstreamKmsRequest {
    private final String operations;
    private final String payload;

    DownstreamKmsRequest(String operations, String payload) {
        this.operations = operations;
        this.payload = payload;
    }

    public String payload() {
        return payload;
    }

    @Override
    public String toString() {
        // Keep the payload out of this string so that logging a request cannot leak its body.
        return "DownstreamKmsRequest[" + operations + "]";
    }
}
