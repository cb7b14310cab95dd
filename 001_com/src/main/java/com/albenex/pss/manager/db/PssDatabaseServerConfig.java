/*
 * Plain database server settings read as public fields: dbDir locates the generated config files,
 * and additionalAcceptAddresses is a comma-separated CIDR list.
 */
package com.albenex.pss.manager.db;

import java.io.File;

public class PssDatabaseServerConfig
{
    public String commandPrefix;
    public File dbDir;
    public String listenAddresses;
    public String additionalAcceptAddresses;
    public String dbPort;
    public File pgPass;
    public int maxConnections;
    public boolean suppressConfigFileUpdates;
    
    /**
     * Builds the copy through the constructor and shares every String and File; since both types
     * are immutable, the copy's fields can be reassigned without touching the original.
     */
    @Override
    public PssDatabaseServerConfig clone()
    {
        PssDatabaseServerConfig result = new PssDatabaseServerConfig();
        result.commandPrefix = commandPrefix;
        result.dbDir = dbDir;
        result.listenAddresses = listenAddresses;
        result.additionalAcceptAddresses = additionalAcceptAddresses;
        result.dbPort = dbPort;
        result.pgPass = pgPass;
        result.maxConnections = maxConnections;
        result.suppressConfigFileUpdates = suppressConfigFileUpdates;
        return result;
    }
}
