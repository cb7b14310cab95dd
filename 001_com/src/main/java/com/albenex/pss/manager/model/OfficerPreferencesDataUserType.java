/*
 * Maps the two-level preferences map to a single column through JsonUserType, using a concrete map
 * subclass as the target type.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.util.HashMap;

public class OfficerPreferencesDataUserType extends
        JsonUserType<OfficerPreferencesDataUserType.OfficerPreferencesData>
{
    /*
     * Concrete map type used for JSON (de)serialisation of the preferences data.
     */
    static class OfficerPreferencesData extends HashMap<String, HashMap<String, String>>
    {
        private static final long serialVersionUID = 1L;
    }

    public OfficerPreferencesDataUserType()
    {
        // The subclass fixes both generic levels in its declaration, which a plain class literal
        // could not carry.
        super(OfficerPreferencesData.class);
    }

}
