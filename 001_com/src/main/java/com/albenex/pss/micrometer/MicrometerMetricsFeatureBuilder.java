/*
 * Builds the Apache CXF metrics feature on Micrometer by first attaching a JMX registry and an
 * OTLP registry to Micrometer's global composite registry and then giving that same global
 * registry to the metrics provider. Meters recorded through the feature therefore reach both the
 * JMX registry and the OTLP registry, and the single JAX-RS operation customizer adds its tags to
 * them.
 */
package com.albenex.pss.micrometer;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.jmx.JmxMeterRegistry;
import io.micrometer.registry.otlp.OtlpMeterRegistry;

import java.util.List;

import org.apache.cxf.metrics.MetricsFeature;
import org.apache.cxf.metrics.micrometer.MicrometerMetricsProperties;
import org.apache.cxf.metrics.micrometer.MicrometerMetricsProvider;
import org.apache.cxf.metrics.micrometer.provider.DefaultExceptionClassProvider;
import org.apache.cxf.metrics.micrometer.provider.DefaultTimedAnnotationProvider;
import org.apache.cxf.metrics.micrometer.provider.StandardTags;
import org.apache.cxf.metrics.micrometer.provider.StandardTagsProvider;
import org.apache.cxf.metrics.micrometer.provider.jaxrs.JaxrsOperationTagsCustomizer;
import org.apache.cxf.metrics.micrometer.provider.jaxrs.JaxrsTags;

public class MicrometerMetricsFeatureBuilder {

	public static MetricsFeature createDefault() {
		// Each call adds another JMX and OTLP registry to the global registry, so calling
		// createDefault again attaches a second pair.
		Metrics.globalRegistry.add(new JmxMeterRegistry(JmxConfigBuilder.createDefault(), Clock.SYSTEM));
		Metrics.globalRegistry.add(new OtlpMeterRegistry(OtlpConfigBuilder.createDefault(), Clock.SYSTEM));
		JaxrsOperationTagsCustomizer operationsCustomizer = new JaxrsOperationTagsCustomizer(new JaxrsTags());
		StandardTagsProvider tagsProvider = new StandardTagsProvider(
				new DefaultExceptionClassProvider(),
				new StandardTags());
		MicrometerMetricsProvider metricsProvider = new MicrometerMetricsProvider(
				Metrics.globalRegistry,
				tagsProvider,
				List.of(operationsCustomizer),
				new DefaultTimedAnnotationProvider(),
				new MicrometerMetricsProperties());
		return new MetricsFeature(metricsProvider);
	}
}
