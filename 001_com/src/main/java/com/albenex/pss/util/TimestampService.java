/*
 * Obtains an RFC 3161 trusted timestamp for a video file digest. generateTimestamp builds a
 * timestamp query around the SHA-256 digest and posts it to the authority URL read from the init
 * settings. It then validates the reply against the query and wraps both encoded forms in a
 * VideoFileTrustedTimestamp tagged as created at download. A failure at any step surfaces as an
 * exception rather than a partial result.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.util.http.HttpUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class TimestampService
{
  private static final Log LOG = Log.makeLog();
  /**
   * Read once in the constructor, so a settings change after construction is not picked up by this
   * instance.
   */
  private final String TSA_URL;

  public TimestampService( final Logic logic )
  {
    TSA_URL = logic.getInitSettings().getDownloadTrustedTimestampingUrl();
  }

  public VideoFileTrustedTimestamp generateTimestamp( final String id, final byte[] videoFileDigest ) throws Exception
  {
    final byte[] request = generateTimestampRequest( videoFileDigest );
    final byte[] response = generateTimestampResponse( request );

    // Validation runs before the result is built, so a rejected, tokenless or mismatched response
    // throws here and is never wrapped.
    validateResponse( request, response );

    LOG.info( "Generated trusted timestamp for video file: " + id );
    return new VideoFileTrustedTimestamp( request, response, VideoFileTrustedTimestamp.WhenCreated.DOWNLOAD );
  }

  protected void validateResponse( final byte[] requestBytes, final byte[] responseBytes ) throws TSPException, IOException
  {
    final TimeStampRequest request = new TimeStampRequest( requestBytes );
    final TimeStampResponse response = new TimeStampResponse( responseBytes );

    // A PKI status of 0 means granted; any other status is reported together with the authority's
    // status text.
    if ( response.getStatus() != 0 )
      throw new IOException( "TrustedTimestamping: status" + response.getStatus() + " status string: " + response.getStatusString() );
    if ( response.getTimeStampToken() == null )
      throw new IOException( "TrustedTimestamping: no TimeStampToken present" );

    // Checks the token against the query, including the message imprint and the nonce, and throws
    // a TSPException subclass on a mismatch.
    response.validate( request );
  }

  private byte[] generateTimestampRequest( final byte[] videoFileDigest ) throws Exception
  {
    final TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
    // Asks the authority to include its signing certificate in the token.
    generator.setCertReq( true );
    // The current time in milliseconds serves as the nonce, which validateResponse later expects
    // the response to echo.
    return generator.generate( TSPAlgorithms.SHA256, videoFileDigest, BigInteger.valueOf( System.currentTimeMillis() ) ).getEncoded();
  }

  private byte[] generateTimestampResponse( final byte[] timestampRequest ) throws Exception
  {
    final HttpClient httpClient = HttpUtil.getHttpClient();
    // A non-200 status or a TimeoutException uses up one attempt; any other exception from send
    // propagates at once without a retry.
    final int maxAttempts = 3;

    int attempts = 0;
    while ( attempts < maxAttempts )
    {
      // Built anew on each attempt; the 10 second timeout bounds the whole exchange.
      final Request body = httpClient.newRequest( TSA_URL )
                                     .method( HttpMethod.POST )
                                     .headers( h -> h.add( HttpHeader.CONTENT_TYPE, "application/timestamp-query" )
                                                     .add( HttpHeader.CACHE_CONTROL, "no-cache" ) )
                                     .timeout( 10, TimeUnit.SECONDS )
                                     .body( new BytesRequestContent( timestampRequest ) );
      attempts++;
      try
      {
        final ContentResponse response = body.send();
        final int status = response.getStatus();

        if ( 200 == status )
          return response.getContent();

        else
          LOG.info( "Failed to connect to the timestamp server: " + status );
      }
      catch ( final TimeoutException e )
      {
        LOG.info( "Failed to connect to the timestamp server: timeout" );
      }
    }

    LOG.info( "Generate trusted timestamp request failed after " + attempts + " attempts" );
    throw new RuntimeException( "Could not generate trusted timestamp for provided file" );
  }
}
