/*
 * Turns plain arguments into AWS SDK S3 request objects for head, bucket creation, ranged get,
 * upload, put, listing and deletion, so callers never handle the builders themselves. The class
 * holds no fields, so each method stands alone and calls can come in any order.
 */
package com.albenex.pss.manager.util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.services.s3.model.ChecksumAlgorithm;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.transfer.s3.model.UploadRequest;
import software.amazon.awssdk.transfer.s3.progress.TransferListener;

public class AwsHelper {

public HeadObjectRequest headObjectRequest(String bucket, String key) {
    return HeadObjectRequest.builder().bucket(bucket).key(key).build();
}

public CreateBucketRequest createBucketRequest(String bucket) {
    return CreateBucketRequest.builder().bucket(bucket).build();
}

public ObjectIdentifier objectIdentifier(String key) {
    return ObjectIdentifier.builder().key(key).build();
}

/**
 * The HTTP range is inclusive at both ends, so offset 100 with length 50 gives "bytes=100-149". A
 * null length with offset 100 gives the open-ended "bytes=100-", and a null length with offset 0
 * adds no range, which fetches the whole object.
 */
public GetObjectRequest objectRequest(String bucket, String key, long offset, Long length) {
    GetObjectRequest.Builder requestBuilder = GetObjectRequest.builder().bucket(bucket).key(key);
    if (length != null) {
        requestBuilder.range(String.format("bytes=%d-%d", offset, offset + length - 1));
    } else if (offset > 0) {
        requestBuilder.range(String.format("bytes=%d-", offset));
    }
    return requestBuilder.build();
}

public UploadRequest uploadRequest(String bucket, String key, java.io.File file, ChecksumAlgorithm checksumAlgorithm) {
    return UploadRequest.builder()
                    .requestBody(AsyncRequestBody.fromFile(file))
                    .putObjectRequest((Consumer<PutObjectRequest.Builder>) req -> req
                                    .bucket(bucket)
                                    .key(key)
                                    .checksumAlgorithm(checksumAlgorithm))
                    .build();
}

/**
 * Builds an upload request that streams the given input, reporting progress to the listener.
 *
 * @param bucket
 * @param key
 * @param inputStream
 * @param fileSize             to be uploaded
 * @param executor
 * @param transferListener
 * @param checksumAlgorithm
 * @return
 */
public UploadRequest uploadRequest(String bucket, String key, InputStream inputStream, long fileSize, ExecutorService executor, TransferListener transferListener, ChecksumAlgorithm checksumAlgorithm) {
    // The SDK reads the stream on the given executor and sends fileSize as the content length. The
    // listener is attached to the upload, so it sees progress for this transfer only.
    return UploadRequest.builder()
                    .requestBody(AsyncRequestBody.fromInputStream(inputStream, fileSize, executor))
                    .putObjectRequest((Consumer<PutObjectRequest.Builder>) req -> req
                                    .bucket(bucket)
                                    .key(key)
                                    .checksumAlgorithm(checksumAlgorithm))
                    .addTransferListener(transferListener)
                    .build();
}

public PutObjectRequest putObjectRequest(String bucket, String key, ChecksumAlgorithm checksumAlgorithm) {
    return PutObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .checksumAlgorithm(checksumAlgorithm)
                    .build();
}

/**
 * Amazon S3 organizes data in a flat namespace
 * Take a look at the example key: photos/animals/puppy.jpg
 *
 * @param bucket
 * @param prefix key prefix to list
 * @param marker
 * @return
 */
public ListObjectsRequest listObjectsRequest(String bucket, String prefix, String marker) {
    // A null maxKeys leaves the service default in place. A null subDirs adds no delimiter, so
    // this overload lists every key under the prefix.
    return listObjectsRequest(bucket, prefix, marker, null, null);
}

public ListObjectsRequest listObjectsRequest(String bucket, String prefix, String marker, boolean subDirs) {
    // The boolean is autoboxed, so the null case of the general overload is never reached from
    // here.
    return listObjectsRequest(bucket, prefix, marker, null, subDirs);
}

public ListObjectsRequest listObjectsRequest(String bucket, String prefix, String marker, Integer maxKeys, Boolean subDirs) {
    ListObjectsRequest.Builder builder = ListObjectsRequest.builder()
                    .bucket(bucket)
                    .prefix(prefix);

    // A null marker adds nothing, and the listing starts at the first key under the prefix.
    if (marker != null) {
        builder.marker(marker);
    }
    if (maxKeys != null) {
        builder.maxKeys(maxKeys);
    }
    // Only an explicit false sets the "/" delimiter. With prefix "photos/", the key
    // "photos/animals/puppy.jpg" then comes back only as the common prefix "photos/animals/", so
    // one level is listed. True or null list every nested key.
    if (subDirs != null && !subDirs) {
        builder.delimiter("/");
    }

    return builder.build();
}

public DeleteObjectsRequest deleteObjectsRequest(String bucket, ArrayList<ObjectIdentifier> keysToDelete) {
    // The identifiers go into the request's Delete element through a builder consumer. They carry
    // keys only, as objectIdentifier builds them.
    return DeleteObjectsRequest.builder()
                    .bucket(bucket)
                    .delete(builder -> builder.objects(keysToDelete))
                    .build();
}

public DeleteObjectRequest deleteObjectRequest(String bucket, String key) {
    return DeleteObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .build();
}

}
