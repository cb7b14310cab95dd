package com.albenex.pss.manager.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything both to the stream it wraps and to a branch. Flushing and closing reach the
 * branch only when asked for.
 */
public class TeeOutputStream extends FilterOutputStream {

	private final OutputStream branch;
	private final boolean flushBranch;
	private final boolean closeBranch;

	public TeeOutputStream(OutputStream out, OutputStream branch, boolean flushBranch, boolean closeBranch) {
		super(out);
		this.branch = branch;
		this.flushBranch = flushBranch;
		this.closeBranch = closeBranch;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		branch.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		branch.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
		if (flushBranch) {
			branch.flush();
		}
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			if (closeBranch) {
				branch.close();
			}
		}
	}
}
