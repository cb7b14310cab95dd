/*
 * Buffers a whole stream to a temporary file, converts it in one step and feeds the converted file
 * back into the pipe. offer writes each chunk to the download file and forwards nothing.
 * endOfChunks closes that file, runs the subclass's convertFile and opens the result, which poll
 * then returns in chunks. tidyUp closes whatever is still open and deletes both temporary files.
 */
package com.albenex.pss.manager.model.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public abstract class FileConverterProcessor extends ByteProcessingPipe.AbstractPipeProcessor
{
   private File downloadFile;
   private File convertedFile;
   private OutputStream downloadOutputStream;
   private InputStream convertedInputStream;

   public FileConverterProcessor(File            tmpDir,
                                 String          originalExtension,
                                 String          convertedExtension)
      throws FileNotFoundException
   {
      // Both files share one random base name in tmpDir and differ only by extension; the download
      // file is opened for writing at once.
      String randomStr = UUID.randomUUID().toString();
      downloadFile  = new File(tmpDir, randomStr + "." + originalExtension);
      convertedFile = new File(tmpDir, randomStr + "." + convertedExtension);
      downloadOutputStream = new FileOutputStream(downloadFile);
   }

   @Override
   public boolean offer(ByteProcessingPipe.DataChunk chunk) throws IOException
   {
      downloadOutputStream.write(chunk.getData());
      return true;
   }

   @Override
   public void endOfChunks() throws IOException
   {
      super.endOfChunks();

      downloadOutputStream.close();
      downloadOutputStream = null;

      try {
         // Remove any existing output file before converting
         if (!(downloadFile.equals(convertedFile))) {
            convertedFile.delete();
         }

         convertFile(downloadFile, convertedFile);

         if (!convertedFile.exists()) {
            throw new IOException("Conversion did not produce file " + convertedFile);
         }
      }
      catch (Exception e) {
         throw new IOException("Error converting file ", e);
      }

      convertedInputStream = new FileInputStream(convertedFile);
   }

   @Override
   public ByteProcessingPipe.DataChunk poll() throws IOException
   {
      // Null until endOfChunks has opened the converted file, and null again once it has been read
      // to the end.
      if (convertedInputStream == null) {
         return null;
      }

      // A 10000-byte converted file comes out as chunks of 4096, 4096 and 1808 bytes, the last one
      // trimmed by copyOf, and then null.
      byte[] data = new byte[4096];
      int read = convertedInputStream.read(data);

      if (read == -1) {
         convertedInputStream.close();
         convertedInputStream = null;
         return null;
      }

      if (read != data.length) {
         data = Arrays.copyOf(data, read);
      }

      return new ByteProcessingPipe.DataChunk(data);
   }

   @Override
   public void tidyUp() throws IOException
   {
      if (downloadOutputStream != null) {
         downloadOutputStream.close();
      }
      if (convertedInputStream != null) {
         convertedInputStream.close();
      }

      downloadFile.delete();
      convertedFile.delete();

      super.tidyUp();
   }

   protected abstract void convertFile(File src, File dest) throws Exception;
}
