/*
 * Maps store names to objects in one Google Cloud Storage bucket by putting the file space's path
 * in front of each name, and serves reads, listing, deletes and bucket checks through the storage
 * client. Runtime exceptions from the client are turned into IOExceptions, and a 404 becomes
 * FileNotFoundException, so getExceptionMeaning can report NO_SUCH_FILE. writeOpen hands out a
 * stream over a temporary file from tmpDir, and closing that stream uploads the file through
 * writeFile unless the commit has been turned off. Media reads are ranged downloads made through
 * the request factory and run on the scheduled executor.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.PresignedUrlMediaStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.OutputStreamWithCommitControl;
import com.google.api.gax.paging.Page;
import com.google.cloud.BaseServiceException;
import com.google.cloud.ReadChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

/**
 * Driver for a Google Cloud Storage bucket. Object names are the file names under the file
 * space's path in the bucket. Writes are staged in a local temporary file and uploaded on close.
 */
public class FileStoreGcpDriver implements FileStoreDriver
{
	private static final Log LOG = Log.makeLog();

	private final FileStoreTempDir            tmpDir;
	/**
	 * Hears about upload failures on close, which callers may ignore.
	 */
	private final FileStoreAsyncErrorListener asyncErrorListener;
	private final GcpRequestFactory           requestFactory;
	private final ScheduledExecutorService    executor;
	private final int                         writeBufferSize;
	private final Storage                     storage;
	/**
	 * Supplies the bucket name, the path prefix inside the bucket, and the optional location used
	 * when a bucket is created.
	 */
	private final GcpConnectionParams         params;
	private final boolean                     verifyFileCopy;

	public FileStoreGcpDriver(FileStoreTempDir tmpDir, FileStoreAsyncErrorListener asyncErrorListener, GcpRequestFactory requestFactory,
			ScheduledExecutorService executor, int writeBufferSize, Storage storage, GcpConnectionParams params, boolean verifyFileCopy)
	{
		this.tmpDir = tmpDir;
		this.asyncErrorListener = asyncErrorListener;
		this.requestFactory = requestFactory;
		this.executor = executor;
		this.writeBufferSize = writeBufferSize;
		this.storage = storage;
		this.params = params;
		this.verifyFileCopy = verifyFileCopy;
	}

	@Override
	public String toString()
	{
		return "GCP " + params.bucketName + "/" + params.pathInBucket;
	}

	/**
	 * The storage client is made for this driver alone, so it is closed with it.
	 */
	@Override
	public void dispose()
	{
		try
		{
			storage.close();
		}
		catch (Exception e)
		{
			LOG.error(e, "Error closing GCP storage client");
		}
	}

	@Override
	public void close()
	{
		dispose();
	}

	/**
	 * One leading "/" is dropped so "/a" and "a" map to the same object.
	 */
	private String objectName(String name)
	{
		// The prefix is added as given, e.g. pathInBucket "fs1/" and name "/a/b" give the object
		// "fs1/a/b".
		return params.pathInBucket + (name.startsWith("/") ? name.substring(1) : name);
	}

	private BlobId blobId(String name)
	{
		return BlobId.of(params.bucketName, objectName(name));
	}

	private static IOException toIOException(String name, Throwable e)
	{
		if (e instanceof IOException)
			return (IOException) e;
		// Only a service error with code 404 is treated as a missing file; every other error is
		// wrapped as a plain IOException.
		if (e instanceof BaseServiceException && ((BaseServiceException) e).getCode() == 404)
			return new FileNotFoundException("File " + name + " is missing");
		return new IOException(e.getMessage(), e);
	}

	@Override
	public boolean fileExists(String name) throws IOException
	{
		try
		{
			// get returns null for a missing object, so a missing object gives false instead of an
			// exception.
			return storage.get(blobId(name)) != null;
		}
		catch (RuntimeException e)
		{
			throw toIOException(name, e);
		}
	}

	@Override
	public <T extends FileStoreFile> void walkTree(Function<String, T> fileCreator, String dir, boolean recurse, String extension, FileStoreFileVisitor<T> processor) throws IOException
	{
		String prefix = objectName(dir);
		// The "/" keeps folder "a" from matching objects under "ab/"; an empty prefix lists the
		// whole bucket.
		if (prefix.length() > 0 && !prefix.endsWith("/"))
			prefix += "/";
		String suffix = extension == null ? null : "." + extension;
		try
		{
			// With currentDirectory, objects lower down are grouped into directory entries, and
			// the loop below skips those.
			Page<Blob> page = recurse ? storage.list(params.bucketName, Storage.BlobListOption.prefix(prefix))
					: storage.list(params.bucketName, Storage.BlobListOption.prefix(prefix), Storage.BlobListOption.currentDirectory());
			for (Blob blob : page.iterateAll())
			{
				String rel = blob.getName().substring(prefix.length());
				// rel is relative to dir, e.g. prefix "fs1/a/" and object "fs1/a/b/c.mp4" give
				// "b/c.mp4"; an empty rel or one ending in "/" is a folder placeholder, not a
				// file.
				if (blob.isDirectory() || rel.isEmpty() || rel.endsWith("/") || (suffix != null && !rel.endsWith(suffix)))
					continue;
				T file = fileCreator.apply(rel);
				if (file != null && !processor.visitFile(file))
					return;
			}
		}
		catch (RuntimeException e)
		{
			throw toIOException(dir, e);
		}
	}

	@Override
	public boolean isEmpty() throws IOException
	{
		try
		{
			// A page size of 1 fetches at most one object; any object under the path, placeholders
			// included, makes the store non-empty.
			return !storage.list(params.bucketName, Storage.BlobListOption.prefix(params.pathInBucket), Storage.BlobListOption.pageSize(1))
					.getValues().iterator().hasNext();
		}
		catch (RuntimeException e)
		{
			throw toIOException("", e);
		}
	}

	@Override
	public long getLength(String name) throws IOException
	{
		Blob blob;
		try
		{
			blob = storage.get(blobId(name));
		}
		catch (RuntimeException e)
		{
			throw toIOException(name, e);
		}
		if (blob == null)
			throw new FileNotFoundException("File " + name + " is missing");
		return blob.getSize();
	}

	@Override
	public long getBytesPerCluster()
	{
		// Object storage has no clusters, so a value of 1 leaves a size unchanged when it is
		// rounded up to whole clusters.
		return 1;
	}

	@Override
	public void checkRootExists(boolean createIfMissing) throws FileStoreValidationException
	{
		try
		{
			// An error during the lookup, including a failed login, is reported as ERR_ACCESSING,
			// not as a missing bucket.
			if (storage.get(params.bucketName) != null)
				return;
		}
		catch (Throwable e)
		{
			LOG.error(e, "Error checking GCP bucket exists");
			throw new FileStoreValidationException(ValidationResult.Result.ERR_ACCESSING, "Error connecting to GCP filespace: " + e.getMessage());
		}
		if (!createIfMissing)
			throw new FileStoreValidationException(ValidationResult.Result.ERR_NO_DIR, String.format("Bucket %s does not exist.", params.bucketName));
		try
		{
			BucketInfo.Builder bucket = BucketInfo.newBuilder(params.bucketName);
			// Without a location, the service picks its default when it creates the bucket.
			if (params.location != null)
				bucket.setLocation(params.location);
			storage.create(bucket.build());
		}
		catch (Throwable e)
		{
			LOG.error(e, "Error creating GCP bucket %s", params.bucketName);
			throw new FileStoreValidationException(ValidationResult.Result.ERR_CANNOT_CREATE_DIR, "Error creating GCP bucket: " + e.getMessage());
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
		// A zero-length slice gives an empty stream and makes no service call.
		if (length != null && length == 0)
			return new ByteArrayInputStream(new byte[0]);
		// The reader fetches lazily, so a missing object would only show on the first read.
		if (!fileExists(name))
			throw new FileNotFoundException("File " + name + " is missing");
		try
		{
			ReadChannel channel = storage.reader(blobId(name));
			if (offset > 0)
				channel.seek(offset);
			if (length != null)
				channel.limit(offset + length);
			return Channels.newInputStream(channel);
		}
		catch (RuntimeException e)
		{
			throw toIOException(name, e);
		}
	}

	@Override
	public MediaServerStream readMedia(String name)
	{
		// Ranged media downloads of the object, addressed by its name through the request factory.
		return new PresignedUrlMediaStream(requestFactory, executor, objectName(name));
	}

	@Override
	public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException
	{
		return new GcpObjectOutputStream(name, tmpDir.getTempFile(objectName(name)));
	}

	/**
	 * Stages the written bytes in a local file and uploads them on close.
	 */
	private class GcpObjectOutputStream extends FileOutputStream implements OutputStreamWithCommitControl
	{
		private final String name;
		private final File tmpFile;
		private boolean closed;
		/**
		 * True by default; setCommitOnClose(false) throws the written bytes away without uploading
		 * them.
		 */
		private boolean commit = true;

		GcpObjectOutputStream(String name, File tmpFile) throws FileNotFoundException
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
			// The flag makes a second close do nothing, so the object is not uploaded twice.
			if (closed)
				return;
			closed = true;
			// The local file is closed first, so every byte has reached the temporary file before
			// the upload.
			super.close();
			try
			{
				if (commit)
					writeFile(name, tmpFile);
			}
			catch (IOException e)
			{
				// Close is often called where exceptions are ignored, so the listener hears too.
				asyncErrorListener.asyncWriteError(FileStoreGcpDriver.this, e, name);
				throw e;
			}
			finally
			{
				// The temporary file is deleted whether the upload succeeds, fails or is skipped.
				IoUtil.deleteFile(tmpFile);
			}
		}
	}

	@Override
	public long writeFile(String name, File source) throws IOException
	{
		LOG.info("Write file %s/%s", params.bucketName, objectName(name));
		try
		{
			storage.createFrom(BlobInfo.newBuilder(blobId(name)).build(), source.toPath());
			// The size of the local file is returned as the number of bytes written.
			return source.length();
		}
		catch (RuntimeException | IOException e)
		{
			// Every failure becomes a plain IOException, which getExceptionMeaning maps to
			// FS_BROKEN.
			throw new IOException("Failed to write file " + name, e);
		}
	}

	@Override
	public void delete(String name, boolean recurse) throws IOException
	{
		try
		{
			if (!recurse)
			{
				// Storage.delete returns false for a missing object, and that result is ignored.
				storage.delete(blobId(name));
				return;
			}
			String prefix = objectName(name);
			// The "/" keeps a delete of "a" from removing "ab/..."; it also means no object named
			// exactly "a" falls under the prefix.
			if (prefix.length() > 0 && !prefix.endsWith("/"))
				prefix += "/";
			LOG.info("Deleting files %s/%s*", params.bucketName, prefix);
			List<BlobId> ids = new ArrayList<>();
			// IDs from all pages are collected before the first delete.
			for (Blob blob : storage.list(params.bucketName, Storage.BlobListOption.prefix(prefix)).iterateAll())
				ids.add(blob.getBlobId());
			// Deleted one by one: a missing object is not an error.
			for (BlobId id : ids)
				storage.delete(id);
		}
		catch (RuntimeException e)
		{
			// Any client failure becomes CantDeleteException, so getExceptionMeaning reports
			// CANT_DELETE.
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
		// No object has a local file, so callers must read through streams.
		return null;
	}

	@Override
	public ErrorMeaning getExceptionMeaning(IOException e)
	{
		// There is no check for NoSuchFileException here, because a 404 already arrives as
		// FileNotFoundException through toIOException.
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
