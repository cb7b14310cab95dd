/*
 * Wraps a list of hash records, which starts empty rather than null.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

import java.util.ArrayList;
import java.util.List;

public class DcHashSetAdto {
    public List<DcHashAdto> hashes = new ArrayList<>();
}
