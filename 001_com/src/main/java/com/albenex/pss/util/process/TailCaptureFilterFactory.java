/*
 * Tees filtered output into a CaptureLogTailOutputStream in the same way as CaptureFilterFactory,
 * and also reports whether that stream truncated its log.
 */
package com.albenex.pss.util.process;

import com.albenex.pss.manager.util.TeeOutputStream;
import com.albenex.pss.util.io.CaptureLogTailOutputStream;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class TailCaptureFilterFactory implements ProcessUtils.FilterFactory
{

	private final CaptureLogTailOutputStream los = new CaptureLogTailOutputStream();

	public ProcessUtils.FilterFactory[] singleton()
	{
		return new ProcessUtils.FilterFactory[]{this};
	}

	public FilterOutputStream createFilter(OutputStream os)
	{
		return new TeeOutputStream(os, los, false, false);
	}

	public byte[] bytes()
	{
		return los.toByteArray();
	}

	public String utf8()
	{
		// Uses the conversion provided by CaptureLogTailOutputStream rather than an explicit UTF-8
		// decode.
		return los.toString();
	}

	public boolean isLogTruncated()
	{
		return los.isLogTruncated();
	}

}
