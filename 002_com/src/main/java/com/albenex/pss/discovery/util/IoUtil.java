package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * IO Utility class
 * 
 * Contains various helper methods used to enable and make IO simpler.
 */
public class IoUtil{
    private static final Logger LOG = Log.makeLog();

    /**
     * Copy an input stream to an output stream
     * 
     * @param is - the input stream
     * @param os - the output stream
     * @param bufferSize - the read buffer size
     * @throws IOException
     */
	public static void copyInputStreamToOutputStream(InputStream is, OutputStream os, int bufferSize) throws IOException {
		// Neither stream is closed; the caller owns both. bufferSize must be positive: with zero,
		// read returns 0 and the loop never ends.
		byte[] buf = new byte[bufferSize];
		int len;
		while ((len = is.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
	}

	/**
	 * Skips null entries and keeps closing after a failure. Returns false if any close failed, and
	 * true for an empty argument list.
	 */
	public static boolean close(Closeable... closeables) {
		boolean allClosedOk = true;
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
					LOG.error("Error closing stream: " + closeable, e);
					allClosedOk = false;
				}
			}
		}
		return allClosedOk;
	}

    /**
     * Copy an input stream to an output stream
     * 
     * @param is - the input stream
     * @param os - the output stream
     * @param bufferSize - the read buffer size 
     * @param progress - an optional progress parameter
     * @throws IOException
     */
	public static void copyInputStreamToOutputStream(InputStream is, OutputStream os,  int bufferSize, Progress progress) throws IOException {
		byte[] buf = new byte[bufferSize];
		int len;
		// Pause is checked before each read, so the copy can stop between chunks with data still
		// left in the stream. It returns normally either way.
		while ((progress == null || !progress.isPaused()) && (len = is.read(buf)) != -1) {
			os.write(buf, 0, len);
			if (progress != null) {
				progress.incrementDone(len);
			}
		}
	}

    /**
     * Read N bytes from an InputStream, error if there's an insufficient number of bytes.
     * 
     * @param nBytes - the number of bytes to read
     * @param is - the input stream to read from
     * @return - the read data
     * @throws IOException
     */
	public static byte[] readBytes(int nBytes, InputStream is) throws IOException {
		return readBytes(nBytes, is, true);
	}

    /**
     * Read N bytes from an InputStream
     * 
     * @param nBytes - the number of bytes to read
     * @param is - the input stream to read from
     * @param mustRead - if true, throw an error if there's an insufficient number of bytes, else return null on an incomplete read
     * @return - the read data
     * @throws IOException
     */
	public static byte[] readBytes(int nBytes, InputStream is, boolean mustRead) throws IOException {
		return readBytes(nBytes, is, 0, mustRead);
	}

    /**
     * Skip a given number of bytes and then read N bytes
     * 
     * @param nBytes - the number of bytes to read
     * @param skip - the number of bytes to skip
     * @param is - the input stream to read from
     * @param mustRead - if true, throw an error if there's an insufficient number of bytes, else return null on an incomplete read
     * @return - the read data
     * @throws IOException
     */
	public static byte[] readBytes(int nBytes, InputStream is, int skip, boolean mustRead) throws IOException {
		// The skip happens first. If the stream ends during the skip, the read below hits EOF.
		skip(skip, is);
		byte[] bytes = new byte[nBytes];
		int index = 0;
		// read may return fewer bytes than asked, so the loop repeats until the array is full.
		// With nBytes zero, it returns an empty array without reading. When mustRead is false,
		// partial data is discarded and null is returned.
		while (index < nBytes) {
			int nRead = is.read(bytes, index, nBytes - index);
			if (nRead == -1) {
				if (mustRead) {
					throw new IOException("Unexpected EOF after " + index + " bytes (expected at least " + nBytes + ")");
				} else {
					return null;
				}
			}
			index += nRead;
        }
		return bytes;
	}

	/**
	 * InputStream.skip may return 0 without being at EOF. A single-byte read tells the two cases
	 * apart. A short skip at EOF ends silently.
	 */
	public static void skip(int skip, InputStream is) throws IOException {
		int index = 0;
		while (index < skip) {
			long nRead = is.skip(skip - index);
			if (nRead <= 0) {
				if (is.read() == -1) {
					break;
				}
				nRead = 1;
			}
			index += nRead;
		}
	}

    /**
     * Read an input stream until an EOF
     * 
     * @param is - the input stream to use
     * @param initialBufferSize - the initial buffer size to use
     * @return - the read in data
     * @throws IOException
     */
	public static byte[] readInputStream(InputStream is, int initialBufferSize) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream(initialBufferSize);
		// initialBufferSize sizes the output; reads use at least 4096 bytes. For a 100-byte file:
		// output capacity 100, read buffer 4096.
		copyInputStreamToOutputStream(is, os, Math.max(initialBufferSize, 4096), null);
		return os.toByteArray();
	}

    /**
     * Read an input stream until an EOF

     * @param is - the input stream to use
     * @return - the read in data
     * @throws IOException
     */	
	public static byte[] readInputStream(InputStream is) throws IOException {
		return readInputStream(is, 4096);
	}

    /**
     * Read all data from a file
     * 
     * @param file - the file
     * @return - the read data
     * @throws IOException
     */
	public static byte[] readFile(File file) throws IOException {
		// The length is only a size hint. A file that grows while being read is still read to EOF.
		long size = file.length();
		if (size > Integer.MAX_VALUE) {
			throw new IOException(file + " to large");
		}
		try(InputStream is = new FileInputStream(file)) {
            return readInputStream(is, (int) size);
        }
	}

    /**
     * Read a UTF-8 file and return a string
     * 
     * @param file - the file
     * @return - the contents of the file
     * @throws IOException
     */
	public static String readUtf8File(File file) throws IOException {
		return new String(readFile(file), StandardCharsets.UTF_8);
	}

    /**
     * Write a UTF-8 string to a file
     * 
     * @param file - the destination file
     * @param s -  the string
     * @throws IOException
     */
	public static void writeUtf8File(File file, String s) throws IOException {
        // Closing the writer flushes its buffer; without it, output could be lost.
        try(Writer w = utf8Writer(file)) {
		    w.write(s);
        }
	}

    /**
     * Only fixed encoding names are passed, so an unknown one is raised as an Error. writer is
     * still null if construction fails, and close skips it.
     */
    public static byte[] getBytes(Printable printable, String encoding) {
        PrintWriter writer = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(os, encoding));
            printable.print(writer);
            writer.flush();
            return os.toByteArray();
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        } finally {
            close(writer);
        }
    }


    public static interface Printable {
        void print(PrintWriter w);
    }

    public static byte[] getAsciiBytes(Printable printable) {
        return getBytes(printable, "ASCII");
    }
    
	public static Writer utf8Writer(OutputStream os) {
    	return new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
    }

	public static Writer utf8Writer(File file, boolean append) throws FileNotFoundException {
    	return utf8Writer(new FileOutputStream(file, append));
    }

	public static Writer utf8Writer(File file) throws FileNotFoundException {
    	return utf8Writer(file, false);
    }

	public static BufferedReader utf8BufferedReader(InputStream is) {
		return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
	}

	public static BufferedReader utf8BufferedReader(File file) throws FileNotFoundException {
		return utf8BufferedReader(new FileInputStream(file));
	}
}
