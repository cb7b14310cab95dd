/*
 * Lists three choices; each ordinal follows declaration order, so reordering them changes the
 * ordinals.
 */
package com.albenex.pss.manager.model;

public enum ConfigIncludeOption
{
	DONTINCLUDE,
	INCLUDE,
	CLEAR
}
