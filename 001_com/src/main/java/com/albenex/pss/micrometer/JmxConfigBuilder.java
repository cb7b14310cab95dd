package com.albenex.pss.micrometer;

import io.micrometer.jmx.JmxConfig;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

public class JmxConfigBuilder {

	public static JmxConfig createDefault() {
		return new JmxConfig() {
			// Micrometer's JMX registry publishes on this one-second step instead of reading a
			// configured step.
			@Override public Duration step() { return Duration.of(1, ChronoUnit.SECONDS); }
			// Every property lookup returns null, so keys not overridden here fall back to their
			// library defaults.
			@Override public String get(String key) { return null; }
		};
	}
}
