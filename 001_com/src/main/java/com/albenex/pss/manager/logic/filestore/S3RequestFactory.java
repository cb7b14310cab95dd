/*
 * Lets S3 media streams fetch objects over plain HTTP, with no per-request headers. One
 * S3Presigner is built from the params' endpoint, region and credentials. makeUri signs a fresh
 * GET URL for each key it is given, and close releases the presigner.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.RequestFactory;

import java.net.URI;
import java.time.Duration;

import org.eclipse.jetty.client.HttpClient;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;

/**
 * Builds the HTTP requests of S3 media streams. Each request goes to a freshly presigned GET URL
 * of the object, so the stream carries no credentials and never holds an expired signature.
 */
public class S3RequestFactory extends RequestFactory
{
    /**
     * Each makeUri result must be used within this time; a later call signs a new URL.
     */
    private static final Duration URL_VALIDITY = Duration.ofMinutes(15);

    private final S3ConnectionParams params;
    private final S3Presigner presigner;

    public S3RequestFactory(HttpClient client, S3ConnectionParams params)
    {
        // Builds static credentials from the key and secret. To use another credentials source,
        // pass a provider to the other constructor.
        this(client, params, StaticCredentialsProvider.create(AwsBasicCredentials.create(params.apiKey, params.apiSecret)));
    }

    public S3RequestFactory(HttpClient client, S3ConnectionParams params, AwsCredentialsProvider credentials)
    {
        // No request hook is needed, because the signature travels in the URL's query.
        super(client, null);
        this.params = params;
        // endpointUrl already carries the scheme. The region must be the one the endpoint expects,
        // or the signature is rejected. Example: s3.eu-west-1.amazonaws.com yields eu-west-1.
        this.presigner = S3Presigner.builder()
                .endpointOverride(URI.create(params.endpointUrl))
                .region(Region.of(params.region))
                .credentialsProvider(credentials)
                .build();
    }

    @Override
    public String getResourceRoot()
    {
        return params.bucketName + "/";
    }

    /**
     * @param key Object key in the bucket.
     */
    @Override
    public String makeUri(String key)
    {
        // Presigning is computed locally and makes no network call.
        GetObjectPresignRequest request = GetObjectPresignRequest.builder()
                .signatureDuration(URL_VALIDITY)
                .getObjectRequest(GetObjectRequest.builder().bucket(params.bucketName).key(key).build())
                .build();
        return presigner.presignGetObject(request).url().toString();
    }

    /**
     * After close, makeUri can no longer sign.
     */
    public void close()
    {
        presigner.close();
    }
}
