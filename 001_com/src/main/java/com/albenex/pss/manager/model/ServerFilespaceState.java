package com.albenex.pss.manager.model;

public enum ServerFilespaceState {
	GOOD, // Server has no problems
	DEGRADED, // Filespace set is complete but some filespaces are bad (e.g. write errors)
	FROZEN // Filespace set is incomplete and no operations on cameras are allowed
}
