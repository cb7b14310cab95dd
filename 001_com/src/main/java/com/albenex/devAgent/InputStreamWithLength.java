/*
 * An InputStream that also reports its total length; close is redeclared without throws
 * IOException.
 */
package com.albenex.devAgent;

import java.io.IOException;
import java.io.InputStream;

public abstract class InputStreamWithLength extends InputStream {
	public abstract long getLength() throws IOException;
	public abstract void close();
}
