/*
 * Tag kinds; Gson maps the first two constants to hyphenated JSON names.
 */
package com.albenex.pss.manager.logic.ccvault.tag;

import com.google.gson.annotations.SerializedName;

public enum TagType {
	@SerializedName("multi-select")
    MULTI_SELECT,
	@SerializedName("free-text")
	FREE_TEXT,
	ENUMERATED
}
