/*
 * Immutable decoded burnin value plus per-field offset/length pairs and field strings. Null lists
 * are rejected, and the one-argument form uses empty lists.
 */
package com.albenex.pss.mediaserver;

import java.util.List;

/**
 * Stores the encoded burnin field values from the burnin track.
 */
public record BurninTrack(String value,
						  List<BurninFieldOffset> fieldOffsets,
						  List<String> fieldValues) {
	public BurninTrack {
		if (fieldOffsets == null) {
			throw new IllegalArgumentException("BurninTrack fieldOffsets undefined");
		}

		if (fieldValues == null) {
			throw new IllegalArgumentException("BurninTrack fieldValues undefined");
		}
	}

	public BurninTrack(String value) {
		this(value, List.of(), List.of());
	}

	record BurninFieldOffset(int offset, int length) {}
}
