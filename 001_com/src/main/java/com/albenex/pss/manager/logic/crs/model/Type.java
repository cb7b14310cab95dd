/*
 * Kind of call, set by the PhoneCall and RadioCall constructors.
 */
package com.albenex.pss.manager.logic.crs.model;

public enum Type {
	PhoneCall, RadioCall;
}
