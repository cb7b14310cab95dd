/*
 * A pair of filter graph argument strings compared by value. It equals only an object of exactly
 * the same class whose two fields match, with null matching null.
 */
package com.albenex.codecserver;

import java.util.Objects;

public class FilterGraphValues {
    public String srcArgs;
    public String graphArgs;

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        } else {
            FilterGraphValues other = (FilterGraphValues)obj;
            return (
                Objects.equals(srcArgs, other.srcArgs)
                && Objects.equals(graphArgs, other.graphArgs)
            );
        }
    }
}
