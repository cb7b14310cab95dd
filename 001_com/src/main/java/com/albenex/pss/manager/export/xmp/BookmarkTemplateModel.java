/*
 * Holds a bookmark name and start time, both set once in the constructor and read through getters.
 * The Date reference is kept as passed.
 */
package com.albenex.pss.manager.export.xmp;

import java.util.Date;

public class BookmarkTemplateModel {
    private String name;
    private Date startTime;

    public BookmarkTemplateModel(String name, Date startTime) {
        this.name = name;
        this.startTime = startTime;
    }

    public String getName() {
        return name;
    }

    public Date getStartTime() {
        return startTime;
    }
}
