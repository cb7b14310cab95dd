/*
 * Declares the lifecycle of the managed database server: initialise for a user, which can demand
 * or fail a version upgrade, stop it, and finalize an upgrade; the password comes from
 * PasswordFileHelper unless an implementation overrides it.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.model.InitSettings;

import java.io.IOException;

public interface PssDatabaseServer
{
    void initialise( String username ) throws PssDbInitException, VersionUpgradeRequiredException, VersionUpgradeFailed;
    void stopServer();
    boolean isNewlyInstalled();
    boolean requiredUpgradeFinalization();
    void finalizeUpgrade( boolean reindexFailed ) throws PssDbInitException;
    default String getPassword( InitSettings initSettings ) throws IOException
    {
        return PasswordFileHelper.getPassword( initSettings );
    }
}
