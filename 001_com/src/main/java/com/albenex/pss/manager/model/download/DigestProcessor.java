/*
 * Feeds every chunk passing through the pipe into a MessageDigest before forwarding it, and
 * exposes the resulting hash through Digester.
 */
package com.albenex.pss.manager.model.download;

import java.io.IOException;
import java.security.MessageDigest;

public class DigestProcessor extends ByteProcessingPipe.AbstractPipeProcessor implements Digester
{
   private final MessageDigest digester;

   public DigestProcessor(MessageDigest digester) {
      this.digester = digester;
   }

   @Override
   public boolean offer(ByteProcessingPipe.DataChunk chunk) throws IOException {
      digester.update(chunk.getData());
      return super.offer(chunk);
   }

   @Override
   public byte[] getDigest() {
      return digester.digest();
   }
}
