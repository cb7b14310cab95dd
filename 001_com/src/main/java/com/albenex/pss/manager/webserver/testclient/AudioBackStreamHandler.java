/*
 * Callback contract for an audio back stream: onStart receives the stream descriptions,
 * onReceiveData receives raw byte ranges, and onStop receives stream indexes.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.manager.logic.device.stream.AudioBackStreamStartDto;

import java.io.IOException;
import java.util.List;

public interface AudioBackStreamHandler {
	void onStart(List<AudioBackStreamStartDto> streams) throws IOException;
	void onReceiveData(byte[] buffer, int offset, int length) throws IOException;
	void onStop(List<Integer> streamIdxs) throws IOException;
}
