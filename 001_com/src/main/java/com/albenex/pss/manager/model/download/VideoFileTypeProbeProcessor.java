/*
 * Holds back incoming chunks until at least 8 bytes have arrived, then decides between the PSS
 * qbox format and MP4 by checking bytes 4 to 7 for the ASCII text qbox. Once it has decided, offer
 * throws ReconfiguredPipeException with all bytes received so far joined into one chunk, plus the
 * processors a subclass supplies for that type. Any 8 or more bytes that lack the qbox mark are
 * taken as MP4.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.AbstractPipeProcessor;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.DataChunk;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.PipeProcessor;
import com.albenex.pss.util.ArrayUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class VideoFileTypeProbeProcessor extends AbstractPipeProcessor {

   private static final int MIN_BYTES_TO_PROBE = 8; // offset + fourCC
   private static final byte[] QBOX = new byte[] { 'q', 'b', 'o', 'x' };

   private List<byte[]> accumulatedChunks;

   public VideoFileTypeProbeProcessor() {
      this.accumulatedChunks = new ArrayList<>();
   }

   @Override
   public boolean offer(DataChunk chunk) throws IOException {
      // Each offer joins all the held arrays again; with fewer than 8 bytes in total it returns
      // true and keeps waiting.
      accumulatedChunks.add(chunk.getData());
      DataChunk c = buildChunksFromAccumulatedChunks();
      PssFileType type = probeFileType(c.getData());
      if (type == null) {
         return true;
      }
      List<PipeProcessor> newProcessors = getNewProcessorsForFileType(type);
      throw new ReconfiguredPipeException(c, newProcessors);
   }

   private DataChunk buildChunksFromAccumulatedChunks() {
      return new DataChunk(ArrayUtil.join(accumulatedChunks.toArray(new byte[accumulatedChunks.size()][])));
   }

   @Override
   public void endOfChunks() throws IOException {
      // If the input ends before 8 bytes arrive, the held bytes are passed to super.offer without
      // being probed.
      super.offer(buildChunksFromAccumulatedChunks());
   }

   private PssFileType probeFileType(byte[] bytes) {
      if (bytes.length < MIN_BYTES_TO_PROBE) {
         return null;
      }
      if (looksLikeQbox(bytes)) {
         return PssFileType.PSS;
      }
      return PssFileType.MP4;
   }

   private boolean looksLikeQbox(byte[] bytes) {
      // Example: the bytes 'q','b','o','x' at indexes 4 to 7, after the 4-byte offset field, mean
      // PSS.
      for (int i = 4; i < 8; i++) {
         if (QBOX[i - 4] != bytes[i]) {
            return false;
         }
      }
      return true;
   }

   public abstract List<PipeProcessor> getNewProcessorsForFileType(PssFileType fileType) throws IOException;

}
