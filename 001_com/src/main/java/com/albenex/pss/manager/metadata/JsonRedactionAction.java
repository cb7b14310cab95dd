package com.albenex.pss.manager.metadata;

/**
 * @see JsonRedact
 */
public enum JsonRedactionAction {
	/** Use the default redaction method for the field. */
	DEFAULT, //
	/** Show the number of entries of an array or object. */
	COUNT, //
	/** Hide this property. */
	HIDE, //
	/** Display ellipses. */
	ELLIPSIS, //
	/** Display only the keys of an object, but not the values. */
	KEYS, //
	/** Rename the property so its values can be shown. */
	RENAME, //
}
