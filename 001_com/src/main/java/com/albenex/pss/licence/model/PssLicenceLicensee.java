package com.albenex.pss.licence.model;

import java.io.Serializable;

/**
 * Contains the licensee details which is visible to the Licensee, i.e. unsigned so PSS must ensure its parrot-ing back a licence generated from the validated scope and
 * licence server.
 */
public class PssLicenceLicensee implements Serializable {
    private static final long serialVersionUID = 766942135945365353L;
    
    public String name;
    public String company;

    @Override
    public String toString() {
        // "A"/"B" gives "A/B" and a name alone gives "A". With neither field set, this returns
        // null.
        if (this.name != null && this.company != null) {
            return this.name + "/" + this.company;
        }
        if (this.name != null) {
            return this.name;
        }
        return this.company;
    }
}
