/*
 * Pairs a File with a hash record. The two-argument constructor sets only the record's type and
 * leaves its hash null and its size zero.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

import java.io.File;

public class DcFileAdto {
    public DcHashAdto hash;

    public File file;

    public DcFileAdto() {

    }

    public DcFileAdto(File file, DataType type) {
        this.file = file;
        hash = new DcHashAdto(type, null, 0);
    }
}
