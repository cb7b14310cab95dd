/*
 * Lets JAX-RS bind a Range header parameter to RangeHeader, passing null through in both
 * directions and leaving parse errors to RangeHeader.valueOf.
 */
package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.ext.ParamConverter;

public class RangeHeaderConverter implements ParamConverter<RangeHeader> {

	@Override
	public RangeHeader fromString(String value) {
		if (value == null) {
			return null;
		}

		return RangeHeader.valueOf(value);
	}

	@Override
	public String toString(RangeHeader value) {
		if (value == null) {
			return null;
		}

		return value.toString();
	}

}
