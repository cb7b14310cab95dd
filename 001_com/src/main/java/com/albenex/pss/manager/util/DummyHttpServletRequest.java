package com.albenex.pss.manager.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that no client made, for server APIs that need one (e.g. creating a session for a
 * login that came another way). It has no headers, parameters, cookies or body; it only holds
 * attributes.
 */
public class DummyHttpServletRequest extends HttpServletRequestWrapper {

	private static final HttpServletRequest EMPTY = (HttpServletRequest) Proxy.newProxyInstance(
			DummyHttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(proxy, method, args) -> {
				Class<?> type = method.getReturnType();
				if (type == boolean.class) {
					return false;
				} else if (type == int.class) {
					return method.getName().equals("getContentLength") ? -1 : 0;
				} else if (type == long.class) {
					return -1L;
				} else if (type == Enumeration.class) {
					return Collections.emptyEnumeration();
				} else if (type == Map.class) {
					return Collections.emptyMap();
				}
				return null;
			});

	private final Map<String, Object> attributes = new HashMap<>();

	public DummyHttpServletRequest() {
		super(EMPTY);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}
}
