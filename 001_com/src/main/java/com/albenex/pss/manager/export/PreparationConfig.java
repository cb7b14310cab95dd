/*
 * Holds a preparation description plus its annotation settings and converts lists of them to and
 * from JSON with the Gson instance from MetadataGsonBuilder.createAnnotationConfigGson. Decoding
 * never throws: bad input is logged and turns into an empty list.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.Log;
import com.google.gson.reflect.TypeToken;

import io.swagger.v3.oas.annotations.media.Schema;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PreparationConfig {

	private static final Log LOG = Log.makeLog();

	@Schema(description = "Video file preparation description")
	private String description;

	@Schema(description = "Annotation configuration")
	private AnnotationConfig annotationConfig;

	public PreparationConfig(final String description, final AnnotationConfig annotationConfig) {
		this.description = description;
		this.annotationConfig = annotationConfig;
	}

	public String getDescription() {
		return description;
	}

	public AnnotationConfig getAnnotationConfig() {
		return annotationConfig;
	}

	public static List<PreparationConfig> fromJson(final String preparations) {
		try {
			// A null input, or a string of three characters or fewer, skips parsing and falls
			// through to the empty list.
			if ((preparations != null) && (preparations.length() > 3)) {
				return MetadataGsonBuilder.createAnnotationConfigGson().fromJson(preparations, (Type) new TypeToken<List<PreparationConfig>>() {}.getType());
			}
		} catch (final Throwable t) {
			// Any Throwable from parsing ends up here; the raw input is logged and an empty list
			// is returned instead.
			LOG.warn("Failed to decode preparation config: %s", preparations);
		}
		return new ArrayList<>();
	}

	public static String toJson(final List<PreparationConfig> preparationConfigs) {
		return MetadataGsonBuilder.createAnnotationConfigGson().toJson(preparationConfigs, new TypeToken<List<PreparationConfig>>() {}.getType());
	}
}
