/*
 * Wraps one Azure CloudBlockBlob, addressed by a URI string, so callers can upload content and
 * metadata to it.
 */
package com.albenex.pss.manager.logic.clearance;

import com.microsoft.azure.storage.AccessCondition;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class BlobHelper  {
	
	private CloudBlockBlob blob;

	public BlobHelper(String uri) throws StorageException {
		// URI.create throws IllegalArgumentException for a malformed string.
		this.blob = new CloudBlockBlob(URI.create(uri));
	}
	
	public void upload(InputStream sourceStream, long length, AccessCondition accessCondition, BlobRequestOptions options, OperationContext opContext) throws StorageException, IOException {
		blob.upload(sourceStream, length, accessCondition, options, opContext);
	}
	
	public void uploadMetadata(AccessCondition accessCondition, BlobRequestOptions options, OperationContext opContext) throws StorageException {
		blob.uploadMetadata(accessCondition, options, opContext);
	}

	/**
	 * Only changes the blob's local metadata map; the entry reaches storage when uploadMetadata is
	 * called afterwards.
	 */
	public void putMetadata(String key, String value) {
		blob.getMetadata().put(key, value);
	}
}
