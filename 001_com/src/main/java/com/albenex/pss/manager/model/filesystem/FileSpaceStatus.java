/*
 * Status values for a file space. toString gives a display label for each one, for example "OK
 * (NEW)" for sOK_NEW, and falls back to the constant name.
 */
package com.albenex.pss.manager.model.filesystem;

public enum FileSpaceStatus {
    sOK,
    sBROKEN,
    sBROKEN_NEW,
    sOK_NEW,
    sCHECKING,
    sINACTIVE;

    @Override
    public String toString() {
        switch (this) {
        case sOK:
            return "OK";
        case sBROKEN:
            return "Broken";
        case sOK_NEW:
            return "OK (NEW)";
        case sBROKEN_NEW:
            return "Broken (NEW)";
        case sCHECKING:
            return "Checking...";
        case sINACTIVE:
            return "Inactive";
        default:
            return name();
        }
    }
}
