/*
 * A tag record whose name comes from its attributes' default label, or is null when there are no
 * attributes.
 */
package com.albenex.pss.manager.logic.ccvault.tag;

public class Tag {
    
    public String type;
    public String id;
    
    public TagAttributes attributes;

    public String getName() {
        if (this.attributes != null) {
            return this.attributes.getDefaultLabel();
        }
        else {
            return null;
        }
    }

}
