/*
 * Writes characters to a file encoded with the ASCII charset, opening it through
 * com.albenex.pss.util.FileOutputStream rather than java.io's.
 */
package com.albenex.pss.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class AsciiFileWriter extends OutputStreamWriter {

  public AsciiFileWriter(File file) throws FileNotFoundException {
    super(new com.albenex.pss.util.FileOutputStream(file), Charset.forName("ASCII"));
  }

}
