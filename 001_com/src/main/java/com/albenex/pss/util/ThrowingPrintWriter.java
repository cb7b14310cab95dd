package com.albenex.pss.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * {@link PrintWriter} with a {@link #closeAndCheckError()} method that always closes the writer and
 * throws if the error flag is set.
 * 
 * The error flag is tested because {@link PrintWriter} suppresses IOException.
 * 
 */
public class ThrowingPrintWriter extends PrintWriter {
   
   /**
    * Optional, only set when writing to a file; used in the error message.
    */
   private File file;
   
   /**
    * The file is kept only for the error message. Built from a stream, it stays null and the
    * message reads "Error writing to null".
    */
   public ThrowingPrintWriter( File file, boolean append ) throws FileNotFoundException {
      super( IoUtil.utf8Writer( file, append ) );
      this.file = file;
   }
   
   public ThrowingPrintWriter( OutputStream outputStream ) throws FileNotFoundException {
      super( IoUtil.utf8Writer( outputStream ) );
   }
   
   /**
    * @throws IOException if {@link #checkError()} returns true after closing.
    */
   public void closeAndCheckError() throws IOException {
      // PrintWriter records write errors in a flag rather than throwing. Closing first also
      // flushes buffered data, so errors from that flush are caught by the check.
      super.close();
      if( checkError() ) {
         throw new IOException( "Error writing to " + file );
      }
   }
}
