/*
 * Declares one apply overload for each concrete platform change type, so a class that carries out
 * changes implements them all, including unrecognised and mock changes. The overload that runs is
 * picked by the compile-time type of the argument. Any overload may report failure by throwing
 * PlatformChangeException.
 */
package com.albenex.pss.platform;

import com.albenex.pss.platform.changes.Command;
import com.albenex.pss.platform.changes.EnableRecorderadmin;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.platform.changes.KeyAdd;
import com.albenex.pss.platform.changes.KeyRemove;
import com.albenex.pss.platform.changes.MockPlatformChange;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.platform.changes.UnrecognisedPlatformChange;
import com.albenex.pss.platform.changes.WebServerSettings;

/**
 * Every implementation must handle all nine change types, so adding a change type means adding an
 * overload here and in each implementor.
 */
public interface PlatformChangeVisitor {
    void apply(KeyAdd change) throws PlatformChangeException;
    void apply(KeyRemove change) throws PlatformChangeException;
    void apply(FirmwareUpgrade change) throws PlatformChangeException;
    void apply(Command change) throws PlatformChangeException;
    void apply(SiteSettings change) throws PlatformChangeException;
    void apply(WebServerSettings change) throws PlatformChangeException;
    void apply(EnableRecorderadmin change) throws PlatformChangeException;
    void apply(UnrecognisedPlatformChange change) throws PlatformChangeException;
    void apply(MockPlatformChange change) throws PlatformChangeException;
}
