package com.albenex.pss.util.redact;

public enum RedactFilterShape {
    //values used directly in filter command, so set explicitly here the arg values for redaction filter command
    CIRCLE(0), 
    RECTANGLE(1),
    POLY(2),
    TEXT(103),
    /**
     * Never written as a shape; turned into the crop command instead.
     */
    ZOOM(-1), //zoom shape handled separately from others
    ;
    private int filterValue;
    RedactFilterShape(int filterValue) {
        this.filterValue = filterValue;
    }
    public int getFilterValue() {
        return filterValue;
    }
    
}
