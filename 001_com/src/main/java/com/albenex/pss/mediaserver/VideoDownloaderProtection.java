/*
 * Lists the protection levels DEFAULT, STRICT and LAX as a closed set of choices.
 */
package com.albenex.pss.mediaserver;

public enum VideoDownloaderProtection {
	DEFAULT , STRICT, LAX;
}
