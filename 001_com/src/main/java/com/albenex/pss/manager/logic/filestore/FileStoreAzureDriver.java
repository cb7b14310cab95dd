/*
 * Stores files as block blobs in one Azure Blob Storage container, prefixing every file name with
 * a configured path inside that container. The driver reaches the container and its blobs only
 * through the IContainerClient and IBlockBlobClient interfaces, and the Impl classes here pass
 * those calls to the Azure SDK. Reads stream straight from the blob through a wrapper that raises
 * every failure as an IOException. Writes first go to a local temp file, which is uploaded as a
 * blob when the stream is closed with commit still on. Error statuses and BlobStorageException
 * become AzureServiceException, CantDeleteException or FileStoreValidationException, and
 * getExceptionMeaning turns the first two into an ErrorMeaning.
 */
package com.albenex.pss.manager.logic.filestore;

import com.azure.core.http.rest.Response;
import com.azure.core.util.Context;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobContainerProperties;
import com.azure.storage.blob.models.BlobDownloadAsyncResponse;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobListDetails;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.models.BlobRequestConditions;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.BlockBlobItem;
import com.azure.storage.blob.models.DownloadRetryOptions;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.models.ParallelTransferOptions;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.azure.storage.blob.specialized.SpecializedBlobClientBuilder;
import com.azure.storage.common.policy.RequestRetryOptions;
import com.azure.storage.common.policy.RetryPolicyType;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.OutputStreamWithCommitControl;
import com.albenex.pss.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

import reactor.core.publisher.Mono;

/**
 * Driver for Azure.
 */
public class FileStoreAzureDriver implements FileStoreDriver
{
	private static final Log LOG = Log.makeLog();

	/**
	 * Retry settings for every block blob client built in ContainerClientImpl.getBlockBlobClient:
	 * up to this many tries, with an exponential delay that starts from the base below and is
	 * capped at the maximum.
	 */
	private static final int       CLIENT_MAX_RETRIES = 10; // Attempts
	private static final long      CLIENT_RETRY_DELAY_MS = 40; // Milliseconds
	private static final long      CLIENT_MAX_RETRY_DELAY_MS = 5000; // Milliseconds

	/**
	 * Told about a failed upload when an AzureBlobOutputStream is closed, because that failure
	 * happens after the caller has finished writing.
	 */
	private final FileStoreAsyncErrorListener asyncErrorListener;
	/**
	 * Supplies the local file that writeOpen buffers data in until the upload at close.
	 */
	private final FileStoreTempDir            tmpDir;
	/**
	 * Only passed on to the media streams made by readMedia.
	 */
	private final ScheduledExecutorService	  executor;
	/**
	 * Only reported back by getWriteBufferSize; this class does not use it for buffering.
	 */
	private final int						  writeBufferSize;
	private final IContainerClient            containerClient;
	private final AzureConnectionParams		  params;
	private final AzureRequestFactory		  azureRequestFactory;
	/**
	 * Only returned by fileCopyVerificationRequired.
	 */
	private final boolean					  verifyFileCopy;

	/**
	 * Container-level operations the driver needs; every status check in the driver works on the
	 * Response objects these calls return.
	 */
	public interface IContainerClient
	{
		Iterable<BlobItem> listBlobsHierarchy(String delimiter, ListBlobsOptions options, Duration timeout);
		Iterable<BlobItem> listBlobsFlat(ListBlobsOptions options, Duration timeout);
		Response<BlobContainerProperties> getProperties();
		Response<Void> create();
		IBlockBlobClient getBlockBlobClient(String blobName);
		Response<Boolean> exists();
	}

	/**
	 * Calls straight through to an SDK BlobContainerClient and keeps the InitSettings to hand on
	 * to each block blob client it makes.
	 */
	public static class ContainerClientImpl implements IContainerClient
	{
		public final BlobContainerClient containerClient;
		public final InitSettings        initSettings;

		public ContainerClientImpl(BlobContainerClient containerClient, InitSettings initSettings)
		{
			this.containerClient = containerClient;
			this.initSettings = initSettings;
		}

		@Override
		public Iterable<BlobItem> listBlobsHierarchy(String delimiter, ListBlobsOptions options, Duration timeout)
		{
			return containerClient.listBlobsByHierarchy(delimiter, options, timeout);
		}

		@Override
		public Iterable<BlobItem> listBlobsFlat(ListBlobsOptions options, Duration timeout)
		{
			return containerClient.listBlobs(options, timeout);
		}

		@Override
		public Response<BlobContainerProperties> getProperties()
		{
			// The nulls mean no lease ID and no timeout.
			return containerClient.getPropertiesWithResponse(null, null, Context.NONE);
		}

		@Override
		public Response<Void> create()
		{
			// No metadata, no access type and no timeout; checkRootExists expects status 201 on
			// success.
			return containerClient.createWithResponse(null, null, null, Context.NONE);
		}

		@Override
		public IBlockBlobClient getBlockBlobClient(String blobName)
		{
			BlobClient blobClient = containerClient.getBlobClient(blobName);
			// Builds a block-blob view of the same blob, set up with the exponential retry options
			// from the class constants.
			SpecializedBlobClientBuilder builder =
					new SpecializedBlobClientBuilder()
					.blobClient(blobClient)
					.blobName(blobName)
					.containerName(containerClient.getBlobContainerName())
					.retryOptions(new RequestRetryOptions(RetryPolicyType.EXPONENTIAL, CLIENT_MAX_RETRIES, null, CLIENT_RETRY_DELAY_MS, CLIENT_MAX_RETRY_DELAY_MS, null));
			// Both clients are kept: upload(File) goes through the plain BlobClient and every
			// other call goes through the block blob client.
			return new BlockBlobClientImpl(blobClient, builder.buildBlockBlobClient(), initSettings);
		}

		@Override
		public Response<Boolean> exists()
		{
			return containerClient.existsWithResponse(null, Context.NONE);
		}
	}

	public interface IBlockBlobAsyncClient
	{
		Mono<BlobDownloadAsyncResponse> download(BlobRange range, DownloadRetryOptions options, BlobRequestConditions requestConditions, boolean getRangeContentMd5);
	}

	/**
	 * Per-blob operations the driver needs; names given to getBlockBlobClient already include the
	 * container path.
	 */
	public interface IBlockBlobClient
	{
		Response<String> copyFromURL(String sourceURL);
		Response<BlobProperties> getProperties();
		Response<Boolean> exists();
		Response<BlockBlobItem> upload(InputStream data, long length) throws IOException;
		void upload(File file) throws IOException;
		Response<Void> delete();
		String getBlobUrl();
		InputStream openInputStream(BlobRange range, BlobRequestConditions requestConditions);
	}

	public static class BlockBlobClientImpl implements IBlockBlobClient
	{
		public final BlobClient blobClient;
		public final BlockBlobClient blockBlobClient;
		public final InitSettings initSettings;

		public BlockBlobClientImpl(BlobClient blobClient, BlockBlobClient blockBlobClient, InitSettings initSettings)
		{
			this.blobClient = blobClient;
			this.blockBlobClient = blockBlobClient;
			this.initSettings = initSettings;
		}

		@Override
		public Response<String> copyFromURL(String sourceURL)
		{
			return blockBlobClient.copyFromUrlWithResponse(sourceURL, null, null, null, null, null, Context.NONE);
		}

		@Override
		public Response<BlobProperties> getProperties()
		{
			return blockBlobClient.getPropertiesWithResponse(null, null, Context.NONE);
		}

		@Override
		public Response<Boolean> exists()
		{
			return blockBlobClient.existsWithResponse(null, Context.NONE);
		}

		@Override
		public Response<BlockBlobItem> upload(InputStream data, long length) throws IOException
		{
			return blockBlobClient.uploadWithResponse(data, length, null, null, null, null, null, null, Context.NONE);
		}

		@Override
		public void upload(File file) throws IOException
		{
			// The settings are in megabytes and become bytes here; a setting of 4 gives 4 * 1024 *
			// 1024 = 4194304. The 1024L factors keep the product in long arithmetic, so large
			// settings do not overflow int.
			ParallelTransferOptions parallelOptions =
				new ParallelTransferOptions()
					.setBlockSizeLong(initSettings.getAzureUploadBlockSize() * 1024L * 1024L)
					.setMaxSingleUploadSizeLong(initSettings.getAzureUploadMaxSingleFileSize() * 1024L * 1024L)
					.setMaxConcurrency(initSettings.getAzureUploadMaxConcurrency());
			// The SDK sends a file no bigger than the single-upload size in one request and splits
			// larger files into blocks, sending up to the concurrency limit at a time.
			blobClient.uploadFromFile(file.getPath(), parallelOptions, null, null, null, null, null);
		}

		@Override
		public Response<Void> delete()
		{
			return blockBlobClient.deleteWithResponse(null, null, null, Context.NONE);
		}

		@Override
		public String getBlobUrl()
		{
			return blockBlobClient.getBlobUrl();
		}

		@Override
		public InputStream openInputStream(BlobRange range, BlobRequestConditions requestConditions)
		{
			return blockBlobClient.openInputStream(range, requestConditions);
		}
	}

	public FileStoreAzureDriver(FileStoreTempDir tmpDir,  FileStoreAsyncErrorListener asyncErrorListener, ScheduledExecutorService executor, int writeBufferSize,
			IContainerClient containerClient, AzureConnectionParams params,
			AzureRequestFactory azureRequestFactory, boolean verifyFileCopy)
	{
		this.tmpDir = tmpDir;
		this.asyncErrorListener = asyncErrorListener;
		this.executor = executor;
		this.writeBufferSize = writeBufferSize;
		this.containerClient = containerClient;
		this.params = params;
		this.azureRequestFactory = azureRequestFactory;
		this.verifyFileCopy = verifyFileCopy;
	}

	@Override
	public String toString()
	{
		// Shown as container name and path prefix, e.g. "Azure media/data/".
		return "Azure " + params.containerName + "/" + params.pathInContainer;
	}

	@Override
	public void dispose()
	{
		// Nothing
	}

	@Override
	public void close()
	{
		// Nothing
	}

	@Override
	public boolean fileExists(String name) throws IOException
	{
		try
		{
			IBlockBlobClient blobClient = getBlobClient(name);
			Response<Boolean> response = blobClient.exists(); // May throw if didn't have permissions
			// The Boolean is checked for null before unboxing, so a response with no value goes on
			// to the status check instead of throwing.
			if ((response.getValue() != null) && (response.getValue() == true))
				return true;
			// A false answer counts as "missing" only with status 404. Any other status is raised
			// with its code, and getExceptionMeaning reports that as FS_BROKEN.
			if (response.getStatusCode() != 404)
				throw new AzureServiceException("Failed to check if file " + name + " exists : " + response.toString(), response.getStatusCode());
			else
				return false;
		}
		catch (IOException e)
		{
			// AzureServiceException is an IOException, so it passes through here with its status
			// code intact.
			throw e;
		}
		catch (Throwable e)
		{
			// Anything else, including a BlobStorageException from exists(), is wrapped in a plain
			// IOException, which getExceptionMeaning reports as FS_BROKEN.
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public <T extends FileStoreFile> void walkTree(Function<String, T> createFile, String rootName, boolean subDirs, String fileNamePrefix, FileStoreFileVisitor<T> visitor) throws IOException
	{
		try
		{
			// With pathInContainer "data/" and rootName "a" the prefix is "data/a/". With an empty
			// rootName the prefix is only pathInContainer.
			String prefix = nameWithPath(rootName);
			if (!(StringUtil.isEmpty(rootName)))
				prefix += "/";
			String filterPrefix = prefix;
		
			// fileNamePrefix narrows only the first listing. Later rounds use the full
			// subdirectory prefixes returned by Azure.
			if (fileNamePrefix != null)
				filterPrefix += fileNamePrefix;

			// Subdirectories are visited breadth-first: each listing queues the prefixes it finds,
			// and the loop then lists the next one.
			LinkedList<String> subDirsList = new LinkedList<String>(); // Our own queue rather than using recursion
			for (;;)
			{
				// The "/" delimiter returns the blobs at one level plus one prefix item per deeper
				// "folder", e.g. "data/a/b/".
				Iterable<BlobItem>  blobItems = containerClient.listBlobsHierarchy("/", new ListBlobsOptions().setPrefix(filterPrefix).setDetails(new BlobListDetails().setRetrieveDeletedBlobs(false).setRetrieveMetadata(true)), null /* timeout */);
				for (BlobItem item : blobItems)
				{
					if ((item.isPrefix() != null) && (item.isPrefix() == true))
					{
						if (subDirs)
							subDirsList.addLast(item.getName());
					}
					else
					{
						// Names are made relative to the root by cutting off the root prefix, so
						// blob "data/a/b/c.txt" reaches createFile as "b/c.txt".
						T file = createFile.apply(item.getName().substring(prefix.length()));
						// A visitor that returns false stops the whole walk, queued subdirectories
						// included.
						if (!visitor.visitFile(file))
							return;
					}
				}
				if (subDirs && !subDirsList.isEmpty())
					filterPrefix = subDirsList.removeFirst();
				else
					break;
			}
		}
		catch (BlobStorageException e)
		{
			// The status code is kept, so a 404 maps to NO_SUCH_FILE.
			throw new AzureServiceException(e.getMessage(), e.getStatusCode());
		}
		catch (Throwable e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public boolean isEmpty() throws IOException
	{
		try
		{
			String dir = nameWithPath("");
			try
			{
				// A flat listing of at most one item under the path prefix, so a blob at any depth
				// makes the store count as non-empty.
				return !containerClient.listBlobsFlat(new ListBlobsOptions().setMaxResultsPerPage(1).setPrefix(dir).setDetails(new BlobListDetails().setRetrieveDeletedBlobs(false).setRetrieveMetadata(true)), null /* timeout */).iterator().hasNext();
			}
			catch (BlobStorageException e) // May throw if didn't have permissions
			{
				// Rethrown only to reach the outer handler, which wraps every failure in a plain
				// IOException.
				throw e;
			}
		}
		catch (Throwable e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public long getLength(String name) throws IOException
	{
		try
		{
			IBlockBlobClient blobClient = getBlobClient(name);
			try
			{
				Response<BlobProperties> response = blobClient.getProperties();
				// Only status 200 counts as success; any other status is raised with its code.
				if (response.getStatusCode() == 200)
					return response.getValue().getBlobSize();
				else
					throw new AzureServiceException("Failed to get length for " + name + " : " + response.toString(), response.getStatusCode());
			}
			catch (BlobStorageException e)
			{
				// A missing blob arrives here as a BlobStorageException, normally with status 404,
				// which getExceptionMeaning maps to NO_SUCH_FILE.
				throw new AzureServiceException("Failed to get length for " + name + " : " + e.getMessage(), e.getStatusCode());
			}
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public long getBytesPerCluster() throws IOException
	{
		// One byte per cluster, so sizes from this driver are never rounded up to an allocation
		// unit.
		return 1;
	}

	@Override
	public void checkRootExists(boolean createIfMissing) throws FileStoreValidationException
	{
		try
		{
			// The value is unboxed without a null check. If that throws, the Throwable handler
			// reports it as ERR_ACCESSING.
			Response<Boolean> response = containerClient.exists(); // May throw if didn't have permissions
			if (!response.getValue())
			{
				// A false answer with any status other than 404 is treated as an access failure,
				// not a missing container.
				if (response.getStatusCode() != 404)
					throw new FileStoreValidationException(ValidationResult.Result.ERR_ACCESSING, "Error connecting to Azure filespace: " + response.getStatusCode());
				else if (!createIfMissing)
					throw new FileStoreValidationException(ValidationResult.Result.ERR_NO_DIR, String.format("Container %s does not exist.", params.containerName));
				else
				{
					// The container is created only when the caller allows it, and only a 201
					// status counts as created.
					Response<Void> responseCreate = containerClient.create();
					if (responseCreate.getStatusCode() != 201)
						throw new FileStoreValidationException(ValidationResult.Result.ERR_CANNOT_CREATE_DIR, "Error creating Azure filespace");
				}
			}
		}
		catch (FileStoreValidationException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			// Anything other than a validation result is logged with its stack trace and reported
			// as ERR_ACCESSING, with only the message passed on.
			LOG.error(e, "Error checking Azure root exists");
			throw new FileStoreValidationException(ValidationResult.Result.ERR_ACCESSING, "Error connecting to Azure filespace: " + e.getMessage());
		}
	}

	@Override
	public int getWriteBufferSize()
	{
		return writeBufferSize;
	}

	@Override
	public InputStream read(String name, long offset, Long length, boolean forcePlaintext) throws IOException
	{
		IBlockBlobClient blobClient;
		try
		{
			// Failures while building the client are wrapped before any range is worked out, so
			// they carry no status code.
			blobClient = getBlobClient(name);
		}
		catch (Throwable e)
		{
			throw new IOException(e.getMessage(), e);
		}
		// A null length reads from offset to the end of the blob. Offset 100 with length 50 covers
		// bytes 100 to 149. forcePlaintext is not used by this driver.
		BlobRange range = length != null ? new BlobRange(offset, length) : new BlobRange(offset);
		try
		{
			// The SDK stream is wrapped so that runtime errors raised by later reads also come out
			// as IOException.
			return new AzureInputStream(blobClient.openInputStream(range, null));
		}
		catch (BlobStorageException e) // Download can fail due to network connectivity, deleted file, etc
		{
			throw new AzureServiceException(String.format("Stream read error for %s : %s", name, e.getMessage()), e.getStatusCode());
		}
		catch (Throwable e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Each method passes the call on; IOExceptions go through unchanged and any other Throwable,
	 * such as an unchecked BlobStorageException, is wrapped in an IOException.
	 */
	private static class AzureInputStream extends InputStream
	{
		private final InputStream inputStream;

		public AzureInputStream(InputStream inputStream)
		{
			this.inputStream = inputStream;
		}

		@Override
		public int read() throws IOException
		{
			try
			{
				return inputStream.read();
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}
	
		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			try
			{
				return inputStream.read(b, off, len);
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}
	
		@Override
		public long skip(long n) throws IOException
		{
			try
			{
				return inputStream.skip(n);
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}
	
		@Override
		public int available() throws IOException
		{
			try
			{
				return inputStream.available();
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}
	
		@Override
		public void close() throws IOException
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}
	}
	
	@Override
	public MediaServerStream readMedia(String name) throws IOException
	{
		// The media stream gets the full blob name and makes its own requests through the request
		// factory and executor.
		return new AzureMediaServerStream(azureRequestFactory, executor, nameWithPath(name));
	}

	@Override
	public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException
	{
		// Data is collected in a local temp file named after the full blob path; nothing reaches
		// Azure until close().
		File tmpFile = tmpDir.getTempFile(nameWithPath(name));
		return new AzureBlobOutputStream(name, tmpFile);
	}

	/**
	 * Writes to a temp file and uploads it as the blob on the first close, unless
	 * setCommitOnClose(false) was called first.
	 */
	private class AzureBlobOutputStream extends FileOutputStream implements OutputStreamWithCommitControl
	{
		private final String name;
		private final File   tmpFile;
		private       boolean closed = false;
		private       boolean commit = true;

		public AzureBlobOutputStream(String name, File tmpFile) throws FileNotFoundException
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
			// Later calls to close do nothing, so the blob is uploaded at most once.
			if (closed)
				return;
			closed = true;
			// The file stream is closed first so that all written bytes are in the temp file
			// before it is uploaded.
			super.close();
			try
			{
				if (commit)
				{
					LOG.info("Commit file %s/%s", params.containerName, name);
					IBlockBlobClient blobClient = getBlobClient(name);
					blobClient.upload(tmpFile);
				}
			}
			catch (Throwable e)
			{
				// The failure goes both to the async listener and to the caller of close.
				IOException e2 = new IOException("Failed to write file " + name, e);
				asyncErrorListener.asyncWriteError(FileStoreAzureDriver.this, e2, name);
				throw e2;
			}
			finally
			{
				// The temp file is deleted in every case, after a successful upload, a failed one,
				// or no upload at all.
				IoUtil.deleteFile(tmpFile);
			}
		}
	}

	@Override
	public long writeFile(String name, File source) throws IOException
	{
		try
		{
			IBlockBlobClient blobClient = getBlobClient(name);
			LOG.info("Write file %s/%s", params.containerName, nameWithPath(name));
			blobClient.upload(source);
			// Reports the local file's length as the number of bytes written; nothing is read back
			// from Azure.
			return source.length();
		}
		catch (BlobStorageException e)
		{
			throw new AzureServiceException(String.format("Error uploading file %s : %s", name, e.getMessage()), e.getStatusCode());
		}
		catch (Throwable e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void writeTextFile(String name, String text, boolean forcePlaintext) throws IOException
	{
		try
		{
			IBlockBlobClient blobClient = getBlobClient(name);
			LOG.info("Write file %s/%s", params.containerName, nameWithPath(name));
			// The length sent is the UTF-8 byte count, not the character count: "é" is one
			// character but two bytes.
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			InputStream stream = new ByteArrayInputStream(data);
			Response<BlockBlobItem> response;
			try
			{
				response = blobClient.upload(stream, data.length);
			}
			catch (BlobStorageException e)
			{
				throw new AzureServiceException(String.format("Failed to write file %s : %s", name, e.getMessage()), e.getStatusCode());
			}
			catch (IOException e)
			{
				// The rethrown exception keeps the file name and message but not the original
				// cause.
				throw new IOException(String.format("Failed to write file %s : %s", name, e.getMessage()));
			}
			// Only 201 Created counts as success; any other status is raised with its code.
			if (response.getStatusCode() == 201)
				return;
			throw new AzureServiceException(response.toString(), response.getStatusCode());
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			// Holds the message only; the original exception is not attached as the cause.
			throw new IOException("Failed to write file " + name + " : " + e.getMessage());
		}
	}

	@Override
	public void delete(String name, boolean isDirectory) throws IOException
	{
		try
		{
			if (isDirectory)
			{
				String prefix = nameWithPath(name);
				// A trailing "/" limits the match to that directory, so "data/a" becomes "data/a/"
				// and matches "data/a/x" but not "data/ab". An empty prefix stays empty and
				// matches every blob in the container.
				if (prefix.length() > 0 && !prefix.endsWith("/"))
					prefix += "/";
				LOG.info("Deleting files %s/%s*", params.containerName, prefix);
				// The flat listing returns blobs at every depth, so nested files are deleted too.
				Iterable<BlobItem>  blobItems = containerClient.listBlobsFlat(new ListBlobsOptions().setPrefix(prefix).setDetails(new BlobListDetails().setRetrieveDeletedBlobs(false).setRetrieveCopy(true)), null /* timeout */);
				for (BlobItem item : blobItems)
				{
					// Listed names already include the container path, so they go to the container
					// client directly and not through getBlobClient.
					IBlockBlobClient blobClient = containerClient.getBlockBlobClient(item.getName());
					Response<Void> response = blobClient.delete(); // May throw if didn't have permissions
					// 202 Accepted means the delete worked. 404 is accepted too, since the blob
					// may be gone by the time it is deleted.
					if (response.getStatusCode() != 202)
					{
						// 404 means they just don't exist this time
						if (response.getStatusCode() != 404)
							throw new CantDeleteException("Error deleting " + name);
					}
				}
			}
			else
			{
				IBlockBlobClient blobClient = getBlobClient(name);
				Response<Void> response = blobClient.delete(); // May throw if didn't have permissions
				if (response.getStatusCode() != 202)
				{
					// 404 means they just don't exist this time
					if (response.getStatusCode() != 404)
						throw new CantDeleteException("Error deleting " + name);
				}
			}
		}
		catch (CantDeleteException e)
		{
			throw e;
		}
		catch (BlobStorageException e)
		{
			// A missing file is not an error
			if (e.getStatusCode() != 404)
				throw new CantDeleteException("Error deleting " + name + " : " + e.getMessage());
		}
		catch (Throwable e)
		{
			throw new CantDeleteException("Error deleting " + name + " : " + e.getMessage(), e);
		}
	}

	/**
	 * There is nothing to remove: this driver never creates directory entries, only blobs with "/"
	 * in their names.
	 */
	@Override
	public void cleanupEmptyDirectories() throws IOException
	{
		// Nothing
	}

	@Override
	public File getDirectAccessFile(String name) throws IOException
	{
		// Blobs have no local file, so callers must use the stream methods.
		return null;
	}

	@Override
	public ErrorMeaning getExceptionMeaning(IOException e)
	{
		// Only exceptions that carry a status code can map to NO_SUCH_FILE. Plain IOExceptions,
		// including those wrapping an SDK 404, map to FS_BROKEN.
		if (e instanceof CantDeleteException)
			return ErrorMeaning.CANT_DELETE;
		else if ((e instanceof AzureServiceException) && (((AzureServiceException)e).getStatusCode() == 404))
			return ErrorMeaning.NO_SUCH_FILE;
		else
			return ErrorMeaning.FS_BROKEN;
	}

	/**
	 * Builds a new client on every call; no clients are cached.
	 */
	private IBlockBlobClient getBlobClient(String name)
	{
		return containerClient.getBlockBlobClient(nameWithPath(name));
	}

	/**
	 * Removes one leading "/" and puts pathInContainer in front unchanged, so "data/" with
	 * "/x.txt" gives "data/x.txt". No separator is added, so a non-empty pathInContainer must end
	 * with "/" to form its own segment.
	 */
	private String nameWithPath(String name)
	{
		if (name.startsWith("/"))
			return params.pathInContainer + name.substring(1);
		else
			return params.pathInContainer + name;
	}

	@Override
	public boolean fileCopyVerificationRequired()
	{
		return verifyFileCopy;
	}
}
