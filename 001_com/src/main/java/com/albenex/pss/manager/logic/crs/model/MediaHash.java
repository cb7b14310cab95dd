/*
 * One hash of a media file: the algorithm name and its value.
 */
package com.albenex.pss.manager.logic.crs.model;

public class MediaHash {

	public String algorithm;
	public String value;

}
