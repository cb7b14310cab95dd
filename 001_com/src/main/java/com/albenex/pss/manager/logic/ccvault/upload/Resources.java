/*
 * A string-to-string tag list carried alongside an upload plan.
 */
package com.albenex.pss.manager.logic.ccvault.upload;

import java.util.Map;

public class Resources {

	public Map<String, String> tagList;
}
