/*
 * Splits a timecode format string into the fields it contains, in order of first appearance, and
 * the literal text between those fields.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.TimecodeTrackField;

import java.util.ArrayList;
import java.util.HashMap;

public class TimecodeTrackParser {

	public TimecodeTrackParser(){
	}

	public TimecodeTrackField[] parseFields(String src){

		HashMap<Integer, TimecodeTrackField> fields = new HashMap<Integer, TimecodeTrackField>();
		for (TimecodeTrackField field : TimecodeTrackField.values()){
			int position = src.indexOf(field.getValue());
			if (position != -1){
				// Keyed by position, so sorting the keys orders the fields as they appear; fields
				// found at the same position keep the later enum value.
				fields.put(position, field);
			}
		}
		return fields.keySet().stream().sorted().map(n -> fields.get(n)).toList().toArray(new TimecodeTrackField[fields.size()]);
	}

	public String[] parseSeparators(String src, TimecodeTrackField[] fields){
		ArrayList<String> separators = new ArrayList<String>();
		int startIdx = 0;
		for (TimecodeTrackField field : (fields == null ? parseFields(src) : fields)){
			int idx = src.indexOf(field.getValue());
			if (idx != -1){
				// Each found field adds the text before it, and the tail after the last field is
				// added as well, so n found fields give n+1 separators.
				separators.add(src.substring(startIdx, idx));
				startIdx = idx + field.getValue().length();
			}
		}
		if (startIdx <= src.length()){
			separators.add(src.substring(startIdx));
		}
		return separators.toArray(new String[0]);
	}
	
}
