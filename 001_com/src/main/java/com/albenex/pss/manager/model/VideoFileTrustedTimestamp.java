/*
 * Embeddable value that holds the raw bytes of a trusted-timestamp request and of its response,
 * plus a marker of when the timestamp was made. Because of property access, the persistence
 * provider reads and writes it through the getter/setter pairs, not the fields. equals and
 * hashCode compare the byte arrays by content, so two instances with equal bytes and the same
 * marker are equal.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Property access means each persisted attribute needs a matching getX/setX pair, so a renamed
 * accessor changes or breaks the mapping.
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class VideoFileTrustedTimestamp implements Serializable {

    private static final long serialVersionUID = 1122566389295134524L;

    public enum WhenCreated {
        DOWNLOAD
    }

    /**
     * No-argument constructor for the persistence provider, which then fills the object through
     * the setters.
     */
    @SuppressWarnings("unused")
    protected VideoFileTrustedTimestamp() {}

    private byte[] trustedTimestampRequest;
    private byte[] trustedTimestampResponse;
    private WhenCreated whenCreated;

    public VideoFileTrustedTimestamp(
            byte[] trustedTimestampRequest,
            byte[] trustedTimestampResponse,
            WhenCreated whenCreated
    ) {
        // The arrays are stored by reference, so changing a passed array later also changes this
        // object and its hash code.
        this.trustedTimestampRequest = trustedTimestampRequest;
        this.trustedTimestampResponse = trustedTimestampResponse;
        this.whenCreated = whenCreated;
    }

    public byte[] getTrustedTimestampRequest() {
        return trustedTimestampRequest;
    }
    public void setTrustedTimestampRequest(byte[] timestampRequest) {
        this.trustedTimestampRequest = timestampRequest;
    }

    public byte[] getTrustedTimestampResponse() {
        return trustedTimestampResponse;
    }
    public void setTrustedTimestampResponse(byte[] timestampResponse) {
        this.trustedTimestampResponse = timestampResponse;
    }

    public WhenCreated getWhenCreated() {
        return whenCreated;
    }
    public void setWhenCreated(WhenCreated whenCreated) {
        this.whenCreated = whenCreated;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes contents and gives 0 for a null array, which matches the
        // Arrays.equals checks in equals.
        int result = Arrays.hashCode(trustedTimestampRequest);
        result = 31 * result + Arrays.hashCode(trustedTimestampResponse);
        // whenCreated has to be set before hashing, because hashCode is called on it directly.
        result = 31 * result + whenCreated.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        VideoFileTrustedTimestamp that = (VideoFileTrustedTimestamp) o;
        if (whenCreated != that.whenCreated) return false;
        if (!Arrays.equals(trustedTimestampRequest, that.trustedTimestampRequest)) return false;
        return Arrays.equals(trustedTimestampResponse, that.trustedTimestampResponse);
    }
}
