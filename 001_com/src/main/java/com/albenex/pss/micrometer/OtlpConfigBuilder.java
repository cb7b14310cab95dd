/*
 * Supplies Micrometer's default OTLP settings for the registry MicrometerMetricsFeatureBuilder
 * creates.
 */
package com.albenex.pss.micrometer;

import io.micrometer.registry.otlp.OtlpConfig;

public class OtlpConfigBuilder {

	public static OtlpConfig createDefault() {
		return OtlpConfig.DEFAULT;
	}
}
