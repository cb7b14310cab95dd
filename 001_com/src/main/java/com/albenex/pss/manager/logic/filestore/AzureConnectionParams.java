/*
 * Holds one Azure container location, built through create, which normalizes the path prefix and
 * assembles the endpoint URL from the SSL flag and the host.
 */
package com.albenex.pss.manager.logic.filestore;

public class AzureConnectionParams
{
    public final String containerName;
    public final String endpointUrl;
    public final String pathInContainer;

    public String accountKey;
    public String accountSecret;

    final public boolean useSsl;

    private AzureConnectionParams(String containerName, String pathInContainer, String endpointUrl, String accountKey, String accountSecret, boolean useSsl)
    {
        this.containerName = containerName;
        this.pathInContainer = pathInContainer;
        this.endpointUrl = endpointUrl;
        this.accountKey = accountKey;
        this.accountSecret = accountSecret;
        this.useSsl = useSsl;
    }

    public static AzureConnectionParams create(boolean useSsl, String endpoint, String containerName, String pathInContainer, String accountKey, String accountSecret)
    {
        // The prefix ends up either empty or in 'dir/' form, with at most one leading slash
        // stripped. For example, '/media/cam1' becomes 'media/cam1/', '/' becomes '', and null
        // becomes ''.
        if (pathInContainer == null)
            pathInContainer = "";

        if (pathInContainer.startsWith("/"))
            pathInContainer = pathInContainer.substring(1);

        if (pathInContainer.length() > 0 && ! pathInContainer.endsWith("/"))
            pathInContainer = pathInContainer + "/";

        String endpointUrl = (useSsl ? "https:" : "http:") + "//" + endpoint + "/";
        return new AzureConnectionParams(containerName, pathInContainer, endpointUrl, accountKey, accountSecret, useSsl);
    }
}
