package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * Connection settings of a GCP file container: service, project, bucket, the file space's path
 * in it, and the service account key.
 */
public class GcpConnectionParams
{
    /**
     * A secret of this value means the server's own Google credentials are used.
     */
    public static final String SYSTEM_CREDENTIALS = "gcp-iam-role";

    public final String endpointUrl;
    public final String projectId;
    public final String location;
    public final String bucketName;
    public final String pathInBucket;
    public final String apiKey;
    /** Service account key, as JSON. */
    public final String apiSecret;

    private GcpConnectionParams(GcpConnectionConfig config, String bucketName, String pathInBucket, String apiKey, String apiSecret)
    {
        this.endpointUrl = config.endpointUrl.endsWith("/") ? config.endpointUrl.substring(0, config.endpointUrl.length() - 1) : config.endpointUrl;
        this.projectId = config.projectId;
        this.location = config.location;
        this.bucketName = bucketName;
        this.pathInBucket = pathInBucket;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    /**
     * @param endpoint The container's endpoint setting (see GcpConnectionConfig).
     */
    public static GcpConnectionParams create(String endpoint, String bucketName, String pathInBucket, String apiKey, String apiSecret) throws IOException
    {
        // Normalised to "" or to a relative prefix ending in one slash, e.g. "/videos" becomes
        // "videos/", so that object names can be appended directly.
        if (pathInBucket == null)
            pathInBucket = "";
        if (pathInBucket.startsWith("/"))
            pathInBucket = pathInBucket.substring(1);
        if (pathInBucket.length() > 0 && !pathInBucket.endsWith("/"))
            pathInBucket = pathInBucket + "/";
        return new GcpConnectionParams(GcpConnectionConfig.create(endpoint), bucketName, pathInBucket, apiKey, apiSecret);
    }

    public boolean useGcpSystemCredentials()
    {
        // Compared by value; any other secret is parsed as a service account key.
        return SYSTEM_CREDENTIALS.equals(apiSecret);
    }
}
