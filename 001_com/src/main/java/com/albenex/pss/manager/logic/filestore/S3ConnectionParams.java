package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import software.amazon.awssdk.services.s3.model.ChecksumAlgorithm;

/**
 * Connection settings of an S3 file container: where the bucket is, the prefix of the file space
 * within it, the credentials and the checksum used on upload.
 */
public class S3ConnectionParams
{
    /**
     * A secret of this value means the server's own AWS credentials (instance profile) are used.
     */
    public static final String SYSTEM_CREDENTIALS = "aws-iam-role";

    private static final String DEFAULT_REGION = "us-east-1";
    /** AWS hosts: s3.REGION.amazonaws.com, s3-REGION.amazonaws.com, s3.dualstack.REGION... */
    private static final Pattern AWS_HOST = Pattern.compile("(?:^|\\.)s3[.-](?:dualstack\\.)?([a-z0-9-]+)\\.amazonaws\\.com(?:\\.cn)?$");
    /** S3-compatible services naming a region the same way, e.g. s3.eu-central-1.example.com */
    private static final Pattern OTHER_HOST = Pattern.compile("(?:^|\\.)s3[.-]([a-z]{2}(?:-[a-z]+)+-\\d+)\\.");

    public final String endpointUrl;
    public final String bucketName;
    public final String pathInBucket;
    public final String apiKey;
    public final String apiSecret;
    public final String region;
    public final ChecksumAlgorithm checksumAlgorithm;
    public final boolean useSsl;

    private S3ConnectionParams(String endpointUrl, String bucketName, String pathInBucket, String apiKey, String apiSecret, String region,
            ChecksumAlgorithm checksumAlgorithm, boolean useSsl)
    {
        this.endpointUrl = endpointUrl;
        this.bucketName = bucketName;
        this.pathInBucket = pathInBucket;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.region = region;
        this.checksumAlgorithm = checksumAlgorithm;
        this.useSsl = useSsl;
    }

    /**
     * @param endpoint Host and optional port, without scheme.
     * @throws IOException if no region can be found from the endpoint.
     */
    public static S3ConnectionParams create(boolean useSsl, String endpoint, String bucketName, String pathInBucket, String apiKey, String apiSecret,
            FileContainer.ObjectStorageChecksumType checksumType) throws IOException
    {
        String region = getRegionFromEndpoint(endpoint);
        if (region == null)
            throw new IOException("Invalid S3 endpoint '" + endpoint + "'");

        // Normalised to "" or a prefix ending in a slash, e.g. "/media" becomes "media/".
        if (pathInBucket == null)
            pathInBucket = "";
        if (pathInBucket.startsWith("/"))
            pathInBucket = pathInBucket.substring(1);
        if (pathInBucket.length() > 0 && !pathInBucket.endsWith("/"))
            pathInBucket = pathInBucket + "/";

        // Every type other than SHA256 gets CRC32.
        ChecksumAlgorithm checksumAlgorithm = checksumType == FileContainer.ObjectStorageChecksumType.SHA256 ? ChecksumAlgorithm.SHA256 : ChecksumAlgorithm.CRC32;
        // The endpoint carries no scheme, so one is added here from useSsl.
        String endpointUrl = (useSsl ? "https" : "http") + "://" + endpoint.trim();
        return new S3ConnectionParams(endpointUrl, bucketName, pathInBucket, apiKey, apiSecret, region, checksumAlgorithm, useSsl);
    }

    public boolean useAwsSystemCredentials()
    {
        return SYSTEM_CREDENTIALS.equals(apiSecret);
    }

    /**
     * The region named by an endpoint: taken from AWS's host names, from S3-compatible hosts that
     * name one the same way, else the default region for other S3-compatible servers.
     *
     * @param endpoint Host and optional port, without scheme.
     * @return the region, or null if the endpoint is not usable.
     */
    public static String getRegionFromEndpoint(String endpoint)
    {
        if (StringUtil.isEmpty(endpoint))
            return null;
        String host = endpoint.trim().toLowerCase(Locale.ROOT);
        // The check is made here, as any of these would also break the URL built in create.
        if (host.isEmpty() || host.contains("://") || host.contains("/") || host.contains(" "))
            return null;
        // Strips a port only when there is exactly one colon, e.g. "minio:9000" becomes "minio"; a
        // host with several colons is left whole.
        int colon = host.lastIndexOf(':');
        if (colon >= 0 && host.indexOf(':') == colon)
            host = host.substring(0, colon);

        // Checked first, because AWS_HOST would read "s3-external-1.amazonaws.com" as region
        // "external-1", and does not match "s3.amazonaws.com" at all.
        if (host.equals("s3.amazonaws.com") || host.equals("s3-external-1.amazonaws.com"))
            return DEFAULT_REGION;
        Matcher m = AWS_HOST.matcher(host);
        if (m.find())
            return m.group(1);
        // Other AWS host names give null here rather than a default that would be wrong.
        if (host.endsWith(".amazonaws.com") || host.endsWith(".amazonaws.com.cn"))
            return null;
        m = OTHER_HOST.matcher(host);
        // e.g. "minio.local" gets "us-east-1", the region S3-compatible servers commonly accept.
        return m.find() ? m.group(1) : DEFAULT_REGION;
    }
}
