/*
 * One allowed tag value with per-language labels; addLabel creates the map on first use and
 * replaces any label already stored for that language.
 */
package com.albenex.pss.manager.logic.ccvault.tag;

import java.util.HashMap;
import java.util.Map;

public class TagValue {
	
	public String id;
	
    public String displayName;
    
    public Map<String, String> labels;
    
    public void addLabel(final String lang, final String label) {
        if (this.labels == null) {
            this.labels = new HashMap<>();
        }
        this.labels.put(lang, label);
    }

}
