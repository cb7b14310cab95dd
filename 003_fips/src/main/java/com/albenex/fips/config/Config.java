/*
 * Contract whose valid() reports whether a configuration's own values pass its checks.
 */
package com.albenex.fips.config;

public interface Config {

    boolean valid();
}
