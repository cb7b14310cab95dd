/*
 * Holds two public string lists, attached and detached; NewHttpRequestMsg inherits both.
 */
package com.albenex.devAgentComms.impl.dto;

import java.util.List;

public class AttachMsg {
	public List<String> attached;
	public List<String> detached;
}
