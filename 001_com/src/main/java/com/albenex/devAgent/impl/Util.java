/*
 * Static helpers used across the agent. They cover null-safe string and equality checks and a
 * shallow merge of JSON objects. Gson conversions of opaque values log failures and return null
 * instead of throwing. Operator assignment info is read from JSON, and byte buffers can be
 * rendered as text or as a byte count.
 */
package com.albenex.devAgent.impl;

import com.albenex.devAgent.DevAgentOperatorInfo;
import com.albenex.devAgent.impl.dto.DeviceAssignmentConfigurationDto;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

public class Util {

	public static boolean isEmpty (String s) {
		return s==null || s.length()==0;
	}

	public static boolean isEmptyJson (String s) {
		return isEmpty(s) || "{}".equals(s);
	}

	/**
	 * Copies every top-level member of rhs into lhs, replacing members that share a key; nested
	 * objects are replaced whole, not merged. Nothing happens unless both are JSON objects.
	 */
	public static void merge (JsonElement lhs, JsonElement rhs) {
		if (rhs==null || lhs==null || !lhs.isJsonObject() || !rhs.isJsonObject()) {
			// Does nothing
			return;
		}
		JsonObject lhso = lhs.getAsJsonObject();
		JsonObject rhso = rhs.getAsJsonObject();
		for (Map.Entry<String, JsonElement> member : rhso.entrySet()) {
			lhso.add(member.getKey(), member.getValue());
		}
	}

	public static boolean areEqual(Object o1, Object o2) {
		if (o1 == null) {
			return (o2 == null);
		} else if (o2 == null) {
			return false;
		}
		return o1.equals(o2);
	}

	public static JsonElement safeConvertOpaqueToTree(DevAgentImpl agent, Object opaque) {
		if (opaque == null) {
			return null;
		}
		// A string is parsed as JSON text, and any other object is serialized into a tree;
		// failures are logged through the agent and yield null.
		if (opaque instanceof String) {
			return safeParseOpaque(agent, (String) opaque, JsonElement.class);
		}
		try {
			return agent.gson.toJsonTree(opaque);
		} catch (Throwable t) {
			agent.logError(t, "Failed to convert opaque to JSON");
			return null;
		}
	}

	public static <T> T safeParseOpaque(DevAgentImpl agent, String opaque, Class<T> cls) {
		if (isEmpty(opaque)) {
			return null;
		}
		try {
			return agent.gson.fromJson(opaque, cls);
		} catch (Throwable t) {
			agent.logError(t, "Failed to convert opaque to JSON tree");
			return null;
		}
	}

	public static void close(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	public static DevAgentOperatorInfo getOperatorInfo(String assignmentOpaque) {

		Gson gson = new Gson();
		DeviceAssignmentConfigurationDto assignmentDto = null;
		try {
			// Malformed JSON leaves the DTO null, and Gson also returns null for a null or empty
			// string; either way the result is unassigned with no names set.
			assignmentDto = gson.fromJson(assignmentOpaque, DeviceAssignmentConfigurationDto.class);
		} catch (JsonSyntaxException e){
			// No action
		}

		DevAgentOperatorInfo operatorInfo = new DevAgentOperatorInfo();
		operatorInfo.assigned = assignmentDto != null && assignmentDto.operator != null;
		if (operatorInfo.assigned) {
			operatorInfo.userName = assignmentDto.operator.name;
			operatorInfo.displayName = assignmentDto.operator.displayName;
			operatorInfo.autoReassignEnabled = assignmentDto.autoReassignEnabled;
		}
		return operatorInfo;
	}

	public static boolean isBinaryData (ByteBuffer bb) {
		int controlCharacters = 0;
		// Scans position to limit by absolute index, so the buffer's position does not move. Bytes
		// are signed, so values 128..255 read as negative and count here along with those below
		// 32.
		for (int i=bb.position(); i<bb.limit(); i++) {
			if (bb.get(i) < 32 || bb.get(i) > 127) {
				controlCharacters++;
			}
		}
		// The buffer counts as binary when at least a quarter of its bytes are control bytes, for
		// example 25 of 100; an empty buffer counts as binary too, since 0 >= 0.
		return controlCharacters*4 >= bb.remaining();
	}

	public static String formatData (ByteBuffer bb) {
		if (isBinaryData(bb)) {
			return "<" + bb.remaining() + " bytes>";
		}
		StringBuilder sb = new StringBuilder(bb.remaining() + 10);
		for (int i=bb.position(); i<bb.limit(); i++) {
			int c = bb.get(i);
			// Reached only when fewer than a quarter are control bytes; each of those is written
			// as its signed value in angle brackets, so a newline becomes <10>.
			if (c>=32) {
				sb.append((char) c);
			} else {
				sb.append("<" + c + ">");
			}
		}
		return sb.toString();
	}
}
