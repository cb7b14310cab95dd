/*
 * Sends platform change status reports through the web client wrapper, each tagged with the
 * submission context given at construction. The future of the last report sent is kept so that a
 * new progress report can be skipped while that one is still pending. reportStatus is synchronized
 * so the pending check and the replacement of lastResponse happen together.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.manager.webclient.VdsWebClient;
import com.albenex.pss.platform.PlatformChangeStatus;
import com.albenex.pss.platform.PlatformChangeStatusType;
import com.albenex.pss.platform.PlatformOutputProcessor;

import java.nio.file.Path;

public class VdsClientPlatformOutputProcessor implements PlatformOutputProcessor {
   
   private final VdsWebClientWrapper webClientRequest;
   private final String submissionContext;
   private VdsWebClient.FutureVdsResponse lastResponse;
   
   public VdsClientPlatformOutputProcessor(VdsWebClientWrapper webClientRequest, String submissionContext) {
      this.webClientRequest = webClientRequest;
      this.submissionContext = submissionContext;
   }
   
   // We need only one in-progress response. Rather than implementing a queue that we periodically drain,
   // it is simpler to just drop updates while the previous one is in progress.
   @Override
   public synchronized void reportStatus(PlatformChangeStatus status) {
      // Only upgrade_progress reports can be dropped. Every other type is sent even while a report
      // is pending, and its future then replaces lastResponse.
      if ( status.type == PlatformChangeStatusType.upgrade_progress ) {
         if ( lastResponse != null && !lastResponse.isDone() ) {
            return;
         }
      }
      lastResponse = webClientRequest.reportPlatformChangeStatus(status,submissionContext);
   }
   
   @Override
   public void processOutputFile(Path f) {
      processPlatformChangeOutputFile(f,submissionContext);
   }
   
   
   private void processPlatformChangeOutputFile(Path f, String submissionContext) {
      throw new NotImplementedException();
   }
}
