/*
 * Stores files as objects in an S3 bucket, each key being the connection's path in the bucket
 * followed by the file name. Existence checks, lengths, listings, reads and deletes go through the
 * client wrapper, using requests built by the AWS helper. SDK errors are turned into IOExceptions,
 * with a missing object becoming FileNotFoundException, and getExceptionMeaning reads those types
 * back. A write goes to a local temporary file and is uploaded through the transfer manager when
 * its stream closes, unless commit was turned off. Media is read through presigned URLs from the
 * request factory, and dispose closes the transfer manager and the request factory.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.util.AwsHelper;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.PresignedUrlMediaStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.OutputStreamWithCommitControl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.transfer.s3.S3TransferManager;

/**
 * Driver for an S3 bucket (AWS or an S3-compatible server). Object keys are the file names under
 * the file space's path in the bucket. Writes are staged in a local temporary file and uploaded
 * on close.
 */
public class FileStoreS3Driver implements FileStoreDriver
{
	private static final Log LOG = Log.makeLog();
	/** Keys per DeleteObjects request, the most S3 takes. */
	private static final int DELETE_BATCH = 1000;

	private final FileStoreTempDir            tmpDir;
	private final FileStoreAsyncErrorListener asyncErrorListener;
	/**
	 * Also gives readMedia its presigned URLs; dispose closes it.
	 */
	private final S3RequestFactory            requestFactory;
	private final ScheduledExecutorService    executor;
	private final int                         writeBufferSize;
	private final S3ClientWrapper             client;
	private final S3ConnectionParams          params;
	/**
	 * Every upload, from a closed write stream or from writeFile, goes through this; dispose
	 * closes it.
	 */
	private final S3TransferManager           transferManager;
	private final boolean                     verifyFileCopy;
	private final AwsHelper                   aws;

	public FileStoreS3Driver(FileStoreTempDir tmpDir, FileStoreAsyncErrorListener asyncErrorListener, S3RequestFactory requestFactory,
			ScheduledExecutorService executor, int writeBufferSize, S3ClientWrapper client, S3ConnectionParams params,
			S3TransferManager transferManager, boolean verifyFileCopy, AwsHelper aws)
	{
		this.tmpDir = tmpDir;
		this.asyncErrorListener = asyncErrorListener;
		this.requestFactory = requestFactory;
		this.executor = executor;
		this.writeBufferSize = writeBufferSize;
		this.client = client;
		this.params = params;
		this.transferManager = transferManager;
		this.verifyFileCopy = verifyFileCopy;
		this.aws = aws;
	}

	@Override
	public String toString()
	{
		return "S3 " + params.bucketName + "/" + params.pathInBucket;
	}

	/**
	 * The clients are shared and belong to the factory; only this driver's own parts are closed.
	 */
	@Override
	public void dispose()
	{
		transferManager.close();
		requestFactory.close();
	}

	@Override
	public void close()
	{
		dispose();
	}

	/**
	 * One leading "/" is dropped so "/a" and "a" map to the same key.
	 */
	private String key(String name)
	{
		// No separator is added between the path and the name: pathInBucket "cam/" and name
		// "/a.mp4" give "cam/a.mp4", as does name "a.mp4".
		return params.pathInBucket + (name.startsWith("/") ? name.substring(1) : name);
	}

	/**
	 * A missing object becomes a FileNotFoundException; anything else an IOException.
	 */
	private static IOException toIOException(String name, Throwable e)
	{
		// Futures from the transfer manager wrap failures in CompletionException, so the cause is
		// unwrapped first to let a 404 inside one still count as missing.
		if (e instanceof CompletionException && e.getCause() != null)
			e = e.getCause();
		if (e instanceof IOException)
			return (IOException) e;
		// A HEAD response has no error body, so a missing key can arrive as a plain S3Exception
		// with status 404 rather than as NoSuchKeyException.
		if (e instanceof NoSuchKeyException || (e instanceof S3Exception && ((S3Exception) e).statusCode() == 404))
			return new FileNotFoundException("File " + name + " is missing");
		return new IOException(e.getMessage(), e);
	}

	@Override
	public boolean fileExists(String name) throws IOException
	{
		try
		{
			client.headObject(aws.headObjectRequest(params.bucketName, key(name)));
			return true;
		}
		catch (SdkException e)
		{
			// Only a missing object answers false; access or network errors are thrown, so they
			// are not taken for an absent file.
			IOException ex = toIOException(name, e);
			if (ex instanceof FileNotFoundException)
				return false;
			throw ex;
		}
	}

	@Override
	public <T extends FileStoreFile> void walkTree(Function<String, T> fileCreator, String dir, boolean recurse, String extension, FileStoreFileVisitor<T> processor) throws IOException
	{
		String prefix = key(dir);
		// The trailing "/" keeps dir "cam" from matching keys under "camera/": with pathInBucket
		// "p/" the prefix becomes "p/cam/". An empty prefix stays empty and lists the whole
		// bucket.
		if (prefix.length() > 0 && !prefix.endsWith("/"))
			prefix += "/";
		String suffix = extension == null ? null : "." + extension;
		try
		{
			String marker = null;
			for (;;)
			{
				ListObjectsResponse list = client.listObjects(aws.listObjectsRequest(params.bucketName, prefix, marker, recurse));
				for (S3Object object : list.contents())
				{
					// Names passed to fileCreator are relative to dir, so "p/cam/x.mp4" gives
					// "x.mp4". The prefix itself and keys ending in "/" name no file and are
					// skipped.
					String rel = object.key().substring(prefix.length());
					if (rel.isEmpty() || rel.endsWith("/") || (suffix != null && !rel.endsWith(suffix)))
						continue;
					T file = fileCreator.apply(rel);
					// A null from fileCreator skips the key, while false from visitFile ends the
					// whole walk, including pages not yet fetched.
					if (file != null && !processor.visitFile(file))
						return;
				}
				// An empty page also ends the walk even when it is marked truncated, because it
				// has no key to continue from.
				if (!Boolean.TRUE.equals(list.isTruncated()) || list.contents().isEmpty())
					return;
				// When the response carries no next marker, the last key of the page is used, and
				// the next page starts after it.
				marker = list.nextMarker() != null ? list.nextMarker() : list.contents().get(list.contents().size() - 1).key();
			}
		}
		catch (SdkException e)
		{
			throw toIOException(dir, e);
		}
	}

	@Override
	public boolean isEmpty() throws IOException
	{
		try
		{
			// Only one key is asked for; any object under the path, the marker file included,
			// makes the store count as non-empty.
			return client.listObjects(aws.listObjectsRequest(params.bucketName, params.pathInBucket, null, 1, true)).contents().isEmpty();
		}
		catch (SdkException e)
		{
			throw toIOException("", e);
		}
	}

	@Override
	public long getLength(String name) throws IOException
	{
		try
		{
			return client.headObject(aws.headObjectRequest(params.bucketName, key(name))).contentLength();
		}
		catch (SdkException e)
		{
			throw toIOException(name, e);
		}
	}

	@Override
	public long getBytesPerCluster()
	{
		// Object sizes are not rounded up to any block, so a cluster is one byte.
		return 1;
	}

	@Override
	public void checkRootExists(boolean createIfMissing) throws FileStoreValidationException
	{
		try
		{
			try
			{
				// A missing bucket may come back as NoSuchBucketException or as a bare 404. Both
				// go to createBucket, and any other status is rethrown and reported below as an
				// access error.
				client.headBucket(params.bucketName);
			}
			catch (NoSuchBucketException e)
			{
				createBucket(createIfMissing);
			}
			catch (S3Exception e)
			{
				if (e.statusCode() != 404)
					throw e;
				createBucket(createIfMissing);
			}
		}
		catch (FileStoreValidationException e)
		{
			// Validation failures from createBucket keep their own result (no directory, cannot
			// create) instead of becoming the generic access error.
			throw e;
		}
		catch (Throwable e)
		{
			LOG.error(e, "Error checking S3 bucket exists");
			throw new FileStoreValidationException(ValidationResult.Result.ERR_ACCESSING, "Error connecting to S3 filespace: " + e.getMessage());
		}
	}

	private void createBucket(boolean createIfMissing) throws FileStoreValidationException
	{
		// Without createIfMissing, a missing bucket is reported as a missing root.
		if (!createIfMissing)
			throw new FileStoreValidationException(ValidationResult.Result.ERR_NO_DIR, String.format("Bucket %s does not exist.", params.bucketName));
		try
		{
			client.createBucket(aws.createBucketRequest(params.bucketName));
		}
		catch (SdkException e)
		{
			LOG.error(e, "Error creating S3 bucket %s", params.bucketName);
			throw new FileStoreValidationException(ValidationResult.Result.ERR_CANNOT_CREATE_DIR, "Error creating S3 bucket: " + e.getMessage());
		}
	}

	@Override
	public int getWriteBufferSize()
	{
		return writeBufferSize;
	}

	@Override
	public InputStream read(String name, long offset, Long length, boolean decrypt) throws IOException
	{
		// Zero bytes are answered without a request, since an HTTP byte range is inclusive and
		// cannot ask for nothing.
		if (length != null && length == 0)
			return new ByteArrayInputStream(new byte[0]);
		try
		{
			return client.getObject(aws.objectRequest(params.bucketName, key(name), offset, length));
		}
		catch (S3Exception e)
		{
			// A range starting at the end of the object has no bytes.
			if (e.statusCode() == 416)
				return new ByteArrayInputStream(new byte[0]);
			throw toIOException(name, e);
		}
		catch (SdkException e)
		{
			throw toIOException(name, e);
		}
	}

	@Override
	public MediaServerStream readMedia(String name)
	{
		// Ranged GETs on presigned URLs of the key, made by the request factory.
		return new PresignedUrlMediaStream(requestFactory, executor, key(name));
	}

	@Override
	public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException
	{
		// The staged file is named from the full key; getTempFile keeps only the part after the
		// last "/".
		return new S3ObjectOutputStream(name, tmpDir.getTempFile(key(name)));
	}

	/**
	 * Stages the written bytes in a local file and uploads them on close.
	 */
	private class S3ObjectOutputStream extends FileOutputStream implements OutputStreamWithCommitControl
	{
		private final String name;
		private final File tmpFile;
		/**
		 * Guards close, so a second call neither uploads again nor reports the error again.
		 */
		private boolean closed;
		/**
		 * True by default; setCommitOnClose(false) makes close discard the written bytes without
		 * uploading them.
		 */
		private boolean commit = true;

		S3ObjectOutputStream(String name, File tmpFile) throws FileNotFoundException
		{
			super(tmpFile);
			this.name = name;
			this.tmpFile = tmpFile;
		}

		@Override
		public void setCommitOnClose(boolean commit)
		{
			this.commit = commit;
		}

		@Override
		public void close() throws IOException
		{
			if (closed)
				return;
			closed = true;
			// The local file is closed before the upload so that every buffered byte is on disk
			// when the transfer manager reads it.
			super.close();
			try
			{
				if (commit)
					upload(name, tmpFile);
			}
			catch (IOException e)
			{
				// Close is often called where exceptions are ignored, so the listener hears too.
				asyncErrorListener.asyncWriteError(FileStoreS3Driver.this, e, name);
				throw e;
			}
			finally
			{
				// The staged file is deleted whether the upload succeeded, failed or was skipped.
				IoUtil.deleteFile(tmpFile);
			}
		}
	}

	private void upload(String name, File file) throws IOException
	{
		LOG.info("Write file %s/%s", params.bucketName, key(name));
		try
		{
			// join blocks until the transfer ends, so close and writeFile return only once the
			// object is stored or the upload has failed.
			transferManager.upload(aws.uploadRequest(params.bucketName, key(name), file, params.checksumAlgorithm)).completionFuture().join();
		}
		catch (CompletionException | SdkException e)
		{
			// The converted cause keeps its type in the chain, but the thrown exception is a plain
			// IOException.
			throw new IOException("Failed to write file " + name, toIOException(name, e));
		}
	}

	@Override
	public long writeFile(String name, File source) throws IOException
	{
		upload(name, source);
		// The length returned is the size of the local source file, read after the upload.
		return source.length();
	}

	@Override
	public void delete(String name, boolean recurse) throws IOException
	{
		try
		{
			if (!recurse)
			{
				// Without recurse, only the object under the exact key is removed.
				client.deleteObject(aws.deleteObjectRequest(params.bucketName, key(name)));
				return;
			}
			String prefix = key(name);
			// The trailing "/" keeps a recursive delete of "cam" from removing keys under
			// "camera/".
			if (prefix.length() > 0 && !prefix.endsWith("/"))
				prefix += "/";
			LOG.info("Deleting files %s/%s*", params.bucketName, prefix);
			// Each listing starts again from the front: what was listed before has gone.
			for (;;)
			{
				// Each listing asks for at most DELETE_BATCH keys, so each listing becomes one
				// DeleteObjects request.
				ListObjectsResponse list = client.listObjects(aws.listObjectsRequest(params.bucketName, prefix, null, DELETE_BATCH, true));
				if (list.contents().isEmpty())
					return;
				ArrayList<ObjectIdentifier> keys = new ArrayList<>();
				for (S3Object object : list.contents())
					keys.add(aws.objectIdentifier(object.key()));
				DeleteObjectsResponse response = client.deleteObjects(aws.deleteObjectsRequest(params.bucketName, keys));
				// DeleteObjects reports per-key failures in its response rather than throwing.
				// Raising the first of them also ends the loop, which would otherwise keep listing
				// the same undeletable key.
				if (response.hasErrors() && !response.errors().isEmpty())
					throw new CantDeleteException("Error deleting " + name + " : " + response.errors().get(0).message());
			}
		}
		catch (SdkException e)
		{
			// Failures while listing or deleting also become CantDeleteException, which
			// getExceptionMeaning maps to CANT_DELETE.
			throw new CantDeleteException("Error deleting " + name + " : " + e.getMessage(), e);
		}
	}

	@Override
	public void cleanupEmptyDirectories()
	{
		// Nothing: a bucket has no directories
	}

	@Override
	public File getDirectAccessFile(String name)
	{
		// Objects have no local path, so there is no file to give.
		return null;
	}

	@Override
	public ErrorMeaning getExceptionMeaning(IOException e)
	{
		// Because an upload failure is a plain IOException wrapping its cause, it falls to
		// FS_BROKEN even when that cause was a missing object.
		if (e instanceof CantDeleteException)
			return ErrorMeaning.CANT_DELETE;
		else if (e instanceof FileNotFoundException)
			return ErrorMeaning.NO_SUCH_FILE;
		else
			return ErrorMeaning.FS_BROKEN;
	}

	@Override
	public boolean fileCopyVerificationRequired()
	{
		return verifyFileCopy;
	}
}
