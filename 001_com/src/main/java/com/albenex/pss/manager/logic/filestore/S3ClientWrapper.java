/*
 * Passes the S3 driver's calls straight through to one S3Client, with no handling of its results
 * or errors. Any exception the SDK throws reaches the caller unchanged. Only headBucket builds its
 * own request, from a bucket name; every other method takes a request the caller has already
 * built.
 */
package com.albenex.pss.manager.logic.filestore;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;

/**
 * The calls the S3 driver makes on a shared S3 client. The client is owned by the driver
 * factory, which closes it.
 */
public class S3ClientWrapper
{
    /**
     * Shared and owned elsewhere; this class has no close method.
     */
    private final S3Client client;

    public S3ClientWrapper(S3Client client)
    {
        this.client = client;
    }

    public void headBucket(String bucket)
    {
        // The result is discarded. A missing or forbidden bucket shows up only as the exception
        // the SDK throws.
        client.headBucket(HeadBucketRequest.builder().bucket(bucket).build());
    }

    public void createBucket(CreateBucketRequest request)
    {
        client.createBucket(request);
    }

    public HeadObjectResponse headObject(HeadObjectRequest request)
    {
        return client.headObject(request);
    }

    public ResponseInputStream<GetObjectResponse> getObject(GetObjectRequest request)
    {
        // The returned stream holds the HTTP connection open until the caller closes it.
        return client.getObject(request);
    }

    public ListObjectsResponse listObjects(ListObjectsRequest request)
    {
        return client.listObjects(request);
    }

    public void deleteObject(DeleteObjectRequest request)
    {
        client.deleteObject(request);
    }

    public DeleteObjectsResponse deleteObjects(DeleteObjectsRequest request)
    {
        // A successful call can still list per-key errors in the response, so it does not prove
        // that every key was deleted.
        return client.deleteObjects(request);
    }
}
