/*
 * Checks that the audio back streams a client asks to start match what was advertised. A claimed
 * stream is accepted only when some advertised stream has an equal index and type, and at least
 * one of its encodings has an equal index, codec and channel count and lists the claimed sample
 * rate. validate applies this to each claimed stream.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.manager.logic.device.stream.AudioBackStreamStartDto;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamRxMessageDto.AudioBackStream;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamRxMessageDto.AudioBackStream.Encoding;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.Objects;

public class AudioBackStreamHelper {
	
	private AudioBackStreamHelper() {}

	/**
	 * allMatch over an empty claimed list returns true, while an empty advertised list rejects any
	 * non-empty claim.
	 */
	public static boolean validate(List<AudioBackStream> advertised, List<AudioBackStreamStartDto> claimed) {
		return claimed.stream()
				.allMatch(x -> advertised.stream().anyMatch(y -> match(y, x)));
	}
	
	private static boolean match(AudioBackStream expected, AudioBackStreamStartDto actual) {
	    if (!Objects.equals(expected.idx, actual.idx)) return false;
	    if (!StringUtil.areEqual(expected.type, actual.type)) return false;
	    // An advertised stream without encodings can match nothing, so a null list counts as no
	    // match instead of being iterated.
	    if (expected.encodings == null) return false;
        for (Encoding encoding : expected.encodings) {
            if (compareEncoding(encoding, actual)) return true;
        }
        return false;
	}
	
	private static boolean compareEncoding(Encoding expected, AudioBackStreamStartDto actual) {
	    if (!Objects.equals(expected.encodingIdx, actual.encodingIdx)) return false;
	    // Null sample rates reject the encoding; otherwise the claimed rate must be one of the
	    // listed values, e.g. 16000 passes against [8000, 16000].
	    if (expected.sampleRates == null) return false;
	    if (!expected.sampleRates.contains(actual.sampleRate)) return false;
	    if (!StringUtil.areEqual(expected.codec, actual.codec)) return false;
	    return ObjectUtil.areEqual(expected.channels, actual.channels);
	}

}
