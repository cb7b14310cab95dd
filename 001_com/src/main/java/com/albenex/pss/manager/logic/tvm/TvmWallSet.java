/*
 * Insertion-ordered map of TV walls keyed by identifier.
 */
package com.albenex.pss.manager.logic.tvm;

import java.util.LinkedHashMap;

public class TvmWallSet extends LinkedHashMap<String, TvmWall> {
    private static final long serialVersionUID = 651716828710649624L;

    public TvmWall add(TvmWall wall) {
        // Returns the previous wall with that identifier, or null. A replaced entry keeps its
        // original position.
        return put(wall.getIdentifier(), wall);
    }
}
