/*
 * Reads a file's bytes as characters decoded with the ASCII charset, opening it through
 * com.albenex.pss.util.FileInputStream rather than java.io's.
 */
package com.albenex.pss.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class AsciiFileReader extends InputStreamReader {

  public AsciiFileReader(File file) throws FileNotFoundException {
    super(new com.albenex.pss.util.FileInputStream(file), Charset.forName("ASCII"));
  }

}
