/*
 * Keeps a trusted timestamp's request bytes, response bytes and WhenCreated value, copied from a
 * VideoFileTrustedTimestamp. Both constructors are package-private, so VideoFileMetadata can build
 * these for its list.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;

public class VideoFileTrustedTimestampMetadata
{
    private byte[] trustedTimestampRequest;
    private byte[] trustedTimestampResponse;
    private VideoFileTrustedTimestamp.WhenCreated whenCreated;

   VideoFileTrustedTimestampMetadata(){}
   VideoFileTrustedTimestampMetadata( VideoFileTrustedTimestamp trustedTimestamp){
       trustedTimestampRequest = trustedTimestamp.getTrustedTimestampRequest();
       trustedTimestampResponse = trustedTimestamp.getTrustedTimestampResponse();
       whenCreated = trustedTimestamp.getWhenCreated();
   }

    /**
     * Returns the stored array itself, so changes made by the caller alter this object.
     */
    public byte[] getTrustedTimestampRequest() {
        return trustedTimestampRequest;
    }

    public byte[] getTrustedTimestampResponse() {
        return trustedTimestampResponse;
    }

    public VideoFileTrustedTimestamp.WhenCreated getWhenCreated() {
        return whenCreated;
    }
}
