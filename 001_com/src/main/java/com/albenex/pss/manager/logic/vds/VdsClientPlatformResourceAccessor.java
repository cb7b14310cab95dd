/*
 * Streams upgrade image headers and sub-images from the web client wrapper into a caller's
 * OutputStream, resuming and retrying failed transfers. Both public fetches wrap their request in
 * a lambda and hand it to fetchWithRetries. That method counts the bytes written and passes the
 * count as the resume offset on every attempt. File access is refused; only streams are offered.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.platform.PlatformResourceAccessor;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Function;

import org.apache.commons.io.output.CountingOutputStream;

public class VdsClientPlatformResourceAccessor implements PlatformResourceAccessor {

   private static final Log LOG = Log.makeLog();
   
   private final VdsWebClientWrapper webClientRequest;
   
   public VdsClientPlatformResourceAccessor(VdsWebClientWrapper webClientRequest) {
      this.webClientRequest = webClientRequest;
   }

   @Override
   public File getFile(String name) {
      throw new UnsupportedOperationException("Cannot get file. Only stream access supported.");
   }
   
   @Override
   public void getUpgradeImageHeader(OutputStream os, DeviceImage.DeviceImageType imgType, String imgId ) throws IOException {
      fetchWithRetries("hdr "+imgType+"/"+imgId,os, cos -> webClientRequest.fetchImageHeader(imgType, imgId, cos.getByteCount(), cos) );
   }

   @Override
   public void getUpgradeSubImage(OutputStream os, DeviceImage.DeviceImageType imgType, String imgId, ImageType subimgType, String subimgTag) throws IOException {
      fetchWithRetries(imgType+"/"+imgId+"/"+subimgType+"/"+subimgTag,os, cos -> webClientRequest.fetchImage(imgType, imgId, subimgType, subimgTag, cos.getByteCount(), cos));
   }
   
   /**
    * A failed attempt that wrote bytes resets the count and waits 1 s. A rate-controlled failure
    * is not counted and waits RETRY_MS, or 30000 ms if absent. Any other failure waits 10 s until
    * the count reaches 10, and then throws an IOException with the response's status message. For
    * example, ten plain failures in a row sleep nine times and throw on the tenth.
    */
   private void fetchWithRetries(String name, OutputStream os, Function<CountingOutputStream,VdsResponse> fetcher) throws IOException {
      // Closing the CountingOutputStream on exit also closes the caller's stream.
      try( CountingOutputStream cos= new CountingOutputStream(os) ) {
         int maxAttempts = 10;
         int attempt = 0;
         for ( ;; ) {
            attempt++;
            // The byte count before this attempt, compared below to tell whether the attempt made
            // progress.
            long offset = cos.getByteCount();
            VdsResponse response = fetcher.apply(cos);
            if ( response.isOk() ) {
               break;      // success!
            }
            try {
               if ( cos.getByteCount() > offset ) {
                  LOG.info("Fetch file %s interrupted at @%s - retry in 1 second", name, cos.getByteCount() );
                  // failed in the middle of transfer - we will wait a second then retry
                  attempt = 0;
                  Thread.sleep(1000);
               } else if ( response.isRateControl() ) {
                  long retryMs = response.getLongParam("RETRY_MS", 30000L );
                  LOG.info("Fetch file %s rate controlled - delay for %s", name,retryMs);
                  // Cancels this attempt's increment, so rate control alone never reaches
                  // maxAttempts.
                  attempt--;   // rate controlled retries are not counted
                  Thread.sleep(retryMs);
               } else if ( attempt < maxAttempts ) {
                  LOG.error("Failed to fetch file %s attempt %s/%s @%s - retry in 10 seconds", name, attempt, maxAttempts, cos.getByteCount() );
                  Thread.sleep(10000);
               } else {
                  throw new IOException(response.getStatusMessage());
               }
            } catch (InterruptedException e1) {
               throw new IOException("Interrupted while retrying download",e1);
            }
         }
      }
   }
}
