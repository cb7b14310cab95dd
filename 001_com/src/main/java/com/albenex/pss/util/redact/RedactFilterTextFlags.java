/*
 * Bit values that are ORed into the text-flags field of a text shape descriptor: background,
 * foreground, padding, wrapping and alignment. Every flag is a distinct power of two except
 * ALIGN_CENTRE.
 */
package com.albenex.pss.util.redact;

public class RedactFilterTextFlags {
	public static final int BK_DIM = 1;
	public static final int BK_BLACK = 2;
	public static final int FK_LIGHT = 4;
	public static final int FK_DIM = 8;
	public static final int PAD_A_BIT = 16;
	public static final int WORD_WRAP = 128;
	/**
	 * Zero, so ORing it in changes nothing; centre is what remains when no left or right bit is
	 * set.
	 */
	public static final int ALIGN_CENTRE = 0;
	public static final int ALIGN_LEFT = 256;
	public static final int ALIGN_RIGHT = 512;
	public static final int ALIGN_TOP = 1024;
	public static final int ALIGN_BOTTOM = 2048;
}
