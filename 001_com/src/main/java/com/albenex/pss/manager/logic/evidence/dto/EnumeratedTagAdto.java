/*
 * A tag category with its display name, enabled flag and values.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.ArrayList;
import java.util.List;

public class EnumeratedTagAdto {
    public String tagCategoryId;
    public String displayName;
    public boolean isEnabled;
    public List<EnumeratedTagValueAdto> values;

    /**
     * Creates the list on its first call, then appends a value marked enabled that holds only the
     * id, leaving its display name null. A repeated id is appended again.
     */
    public void addValueId(String valueId) {
    	if (values == null) {
    		values = new ArrayList<>();
	    }

    	EnumeratedTagValueAdto valueAdto = new EnumeratedTagValueAdto();
    	valueAdto.id = valueId;
    	valueAdto.isEnabled = true;

    	values.add(valueAdto);
    }
}
