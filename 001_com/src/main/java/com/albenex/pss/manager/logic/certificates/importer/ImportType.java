/*
 * Kinds of import; each selects different verification and duplicate rules.
 */
package com.albenex.pss.manager.logic.certificates.importer;

public enum ImportType {
	TRUST_ROOT,
	ACTIVE_CA
}
