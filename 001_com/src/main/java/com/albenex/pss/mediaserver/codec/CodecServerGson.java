/*
 * Holds one shared Gson instance; the pipeline uses it to print request DTOs in send logs.
 */
package com.albenex.pss.mediaserver.codec;

import com.google.gson.Gson;

public class CodecServerGson {
	public static Gson GSON = new Gson();
}
