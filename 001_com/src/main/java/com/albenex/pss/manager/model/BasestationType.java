package com.albenex.pss.manager.model;

/**
 * Basestations behave slightly differently depending on their type.
 * The UNKNOWN type means that a basestation is new and has not been connected to.
 */
public enum BasestationType {
	/** The local pseudo-basestation refers to local audio/video devices. */
	LOCAL, UNKNOWN, SITE, EC
}
