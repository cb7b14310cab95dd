/*
 * Reads the files of one file space from a core over HTTP with the Jetty client. fileUrl turns
 * each path into a URL, and newRequest builds each request with the timeout and an optional
 * Authorization header. head answers existence and length from a HEAD request, and read opens a
 * GET for a byte range and hands back the body as it streams. Failures pass through error, which
 * turns the status and the meaning header into FileNotFoundException or GridFsException, and
 * getExceptionMeaning maps them back. Listing, writing and deleting throw, and media reads for one
 * stream are queued and run one after another on the client's executor.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.webserver.api.GridFilesystemResource;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.mediaserver.stream.StreamReadAdapter;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.mediaserver.stream.StreamSizeReceiver;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

/**
 * Driver used by a grid worker for a file space of the core: files are read from the core
 * through its /api/gridfs resource (see GridFsRequestHandler), already decrypted there. The store
 * is read-only for the worker.
 */
public class FileStoreGridDriver implements FileStoreDriver
{
	private static final Log LOG = Log.makeLog();
	/**
	 * Used both as each request's timeout and as the wait for response headers in read.
	 */
	private static final long TIMEOUT_MS = 30000;

	private final HttpClient httpClient;
	private final WorkerConfig config;
	private final String fileSpaceId;
	/**
	 * Only reported through getWriteBufferSize, since this driver never opens a file for writing.
	 */
	private final int writeBufferSize;

	/**
	 * A failure that the core reported with its meaning.
	 */
	static class GridFsException extends IOException
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Returned as is by getExceptionMeaning, so callers see the core's classification of the
		 * failure.
		 */
		final ErrorMeaning meaning;

		GridFsException(ErrorMeaning meaning, String message)
		{
			super(message);
			this.meaning = meaning;
		}
	}

	public FileStoreGridDriver(HttpClient httpClient, WorkerConfig config, String fileSpaceId, int writeBufferSize)
	{
		this.httpClient = httpClient;
		this.config = config;
		this.fileSpaceId = fileSpaceId;
		this.writeBufferSize = writeBufferSize;
	}

	@Override
	public String toString()
	{
		return "grid " + fileSpaceId;
	}

	@Override
	public void dispose()
	{
		// Nothing: the HTTP client belongs to the factory
	}

	@Override
	public void close()
	{
		dispose();
	}

	/**
	 * Drops one leading slash, then encodes each path segment on its own so the slashes stay
	 * separators. URLEncoder turns a space into '+', which is replaced by %20 because a '+' in a
	 * path is literal: "/a b/c+d" becomes ".../files/a%20b/c%2Bd".
	 */
	private String fileUrl(String name)
	{
		if (name.startsWith("/"))
			name = name.substring(1);
		StringBuilder sb = new StringBuilder(config.coreGridWebUri).append("/api/gridfs/").append(fileSpaceId).append("/files/");
		// A limit of -1 keeps trailing empty segments, so "dir/" still ends in a slash in the URL.
		String[] parts = name.split("/", -1);
		for (int i = 0; i < parts.length; i++)
			sb.append(i > 0 ? "/" : "").append(URLEncoder.encode(parts[i], StandardCharsets.UTF_8).replace("+", "%20"));
		return sb.toString();
	}

	private Request newRequest(String url, HttpMethod method)
	{
		Request request = httpClient.newRequest(url).method(method).timeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		if (config.authHeader != null)
			request.headers(h -> h.add(HttpHeader.AUTHORIZATION, config.authHeader));
		return request;
	}

	/**
	 * The core names the meaning of a failure in a header; without one, 404 is a missing file.
	 */
	private static IOException error(String name, Response response)
	{
		// This default holds when the core sends no meaning header, or one that is not a known
		// constant.
		ErrorMeaning meaning = response.getStatus() == HttpStatus.NOT_FOUND_404 ? ErrorMeaning.NO_SUCH_FILE : ErrorMeaning.FS_BROKEN;
		String header = response.getHeaders().get(GridFilesystemResource.ERROR_MEANING_HDR);
		if (header != null)
		{
			try
			{
				// valueOf needs the exact constant name; any other value is logged and the
				// status-based default is kept.
				meaning = ErrorMeaning.valueOf(header);
			}
			catch (IllegalArgumentException e)
			{
				LOG.error("Unknown grid file store error meaning %s", header);
			}
		}
		// NO_SUCH_FILE, whether it comes from a 404 or from the header, becomes
		// FileNotFoundException so that fileExists can catch it.
		if (meaning == ErrorMeaning.NO_SUCH_FILE)
			return new FileNotFoundException("File " + name + " is missing");
		return new GridFsException(meaning, "Grid file store error " + response.getStatus() + " (" + meaning + ") for " + name);
	}

	private long head(String name) throws IOException
	{
		ContentResponse response;
		try
		{
			// Connection failures, timeouts and interruptions are wrapped as a plain IOException,
			// which getExceptionMeaning maps to FS_BROKEN.
			response = newRequest(fileUrl(name), HttpMethod.HEAD).send();
		}
		catch (Exception e)
		{
			throw new IOException("Cannot reach grid core for " + name + ": " + e.getMessage(), e);
		}
		if (response.getStatus() != HttpStatus.OK_200)
			throw error(name, response);
		return response.getHeaders().getLongField(HttpHeader.CONTENT_LENGTH);
	}

	@Override
	public boolean fileExists(String name) throws IOException
	{
		try
		{
			// Only a missing file gives false; an unreachable core or any other error meaning
			// propagates.
			head(name);
			return true;
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
	}

	@Override
	public <T extends FileStoreFile> void walkTree(Function<String, T> fileCreator, String dir, boolean recurse, String extension, FileStoreFileVisitor<T> processor) throws IOException
	{
		throw new IOException("Grid file store cannot be listed");
	}

	@Override
	public boolean isEmpty() throws IOException
	{
		throw new IOException("Grid file store cannot be listed");
	}

	@Override
	public long getLength(String name) throws IOException
	{
		return head(name);
	}

	@Override
	public long getBytesPerCluster()
	{
		// With one byte per cluster, the space a file consumes equals its size.
		return 1;
	}

	@Override
	public void checkRootExists(boolean createIfMissing)
	{
		// The core checks its own file spaces
	}

	@Override
	public int getWriteBufferSize()
	{
		return writeBufferSize;
	}

	@Override
	public InputStream read(String name, long offset, Long length, boolean decrypt) throws IOException
	{
		// The offset is always sent and len only when a length is given, so a null length reads to
		// the end. read("a", 100, 50L) asks for ".../files/a?offset=100&len=50".
		String url = fileUrl(name) + "?offset=" + offset + (length != null ? "&len=" + length : "");
		InputStreamResponseListener listener = new InputStreamResponseListener();
		// The asynchronous send lets the body be read as a stream while it arrives, so a large
		// file is not held in memory.
		newRequest(url, HttpMethod.GET).send(listener);
		Response response;
		try
		{
			// This waits only for the response headers; the body is consumed later through the
			// stream.
			response = listener.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		}
		catch (Exception e)
		{
			throw new IOException("Cannot reach grid core for " + name + ": " + e.getMessage(), e);
		}
		// Fetched before the status check so that on an error the stream can be closed before
		// throwing.
		InputStream is = listener.getInputStream();
		if (response.getStatus() != HttpStatus.OK_200)
		{
			IoUtil.close(is);
			throw error(name, response);
		}
		// The caller owns the stream and must close it.
		return is;
	}

	@Override
	public MediaServerStream readMedia(String name)
	{
		return new GridMediaServerStream(name);
	}

	/**
	 * Media reads through the core, one block after another on the HTTP client's executor, so
	 * results reach the receivers in the order the reads were asked for.
	 */
	private class GridMediaServerStream implements MediaServerStream
	{
		private final String name;
		/**
		 * tasks and running are guarded by this stream's monitor. At most one worker drains the
		 * queue at a time.
		 */
		private final LinkedList<Runnable> tasks = new LinkedList<>();
		private boolean running;

		GridMediaServerStream(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return fileSpaceId + "/" + name;
		}

		/**
		 * Appends the task, and only the call that finds no worker running starts one. That worker
		 * runs tasks in order until the queue is empty, and a task's exception is logged so that
		 * later tasks still run.
		 */
		private void runTask(Runnable task)
		{
			synchronized (this)
			{
				tasks.add(task);
				if (running)
					return;
				running = true;
			}
			getExecutor().execute(() -> {
				for (;;)
				{
					Runnable next;
					// Inside the lambda, this is the stream itself, so the same lock as in runTask
					// is used. Clearing running in the same block as finding the queue empty means
					// a task added just afterwards starts a new worker.
					synchronized (this)
					{
						next = tasks.poll();
						if (next == null)
						{
							running = false;
							return;
						}
					}
					try
					{
						next.run();
					}
					catch (Throwable t)
					{
						LOG.error(t, "Error reading %s", this);
					}
				}
			});
		}

		@Override
		public void multiRead(long[] startOffsets, int[] lengths, int numReads, int baseReadIndex, MultiReadReceiver receiver, boolean fast, Metrics metrics)
		{
			// Copies are taken because the task runs later and the caller may reuse its arrays.
			long[] offsets = startOffsets.clone();
			int[] lens = lengths.clone();
			runTask(() -> {
				for (int i = 0; i < numReads; i++)
				{
					// Each block is a separate ranged GET, and results are reported under
					// baseReadIndex + i.
					try (InputStream is = read(name, offsets[i], (long) lens[i], false))
					{
						byte[] data = is.readNBytes(lens[i]);
						// readNBytes stops early only at the end of the stream; asking 4096 bytes
						// where only 1000 remain gives 1000 bytes and true for the short read.
						receiver.dataRead(baseReadIndex + i, ByteBuffer.wrap(data), data.length < lens[i], null);
					}
					catch (IOException e)
					{
						// A failure is reported for that block alone, with null data and the
						// message, and the loop goes on to the next block.
						receiver.dataRead(baseReadIndex + i, null, false, e.getMessage());
					}
				}
			});
		}

		@Override
		public void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics)
		{
			new StreamReadAdapter(this, startOffset, endOffset, receiver, metrics).readMore();
		}

		@Override
		public String getHashKey()
		{
			// The key includes the file space, so the same path in two file spaces gives two keys.
			return "grid:" + fileSpaceId + "/" + name;
		}

		@Override
		public Executor getExecutor()
		{
			// runTask's worker runs on this executor too.
			return httpClient.getExecutor();
		}

		@Override
		public void streamSize(StreamSizeReceiver receiver, Metrics metrics)
		{
			runTask(() -> {
				Long size;
				try
				{
					// Any failure, a missing file included, reaches the receiver as a null size.
					size = head(name);
				}
				catch (IOException e)
				{
					size = null;
				}
				receiver.getSize(size);
			});
		}

		@Override
		public void close()
		{
		}
	}

	@Override
	public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException
	{
		throw new IOException("Grid file store is read-only");
	}

	@Override
	public void delete(String name, boolean recurse) throws IOException
	{
		// getExceptionMeaning maps this exception to CANT_DELETE.
		throw new CantDeleteException("Grid file store is read-only: cannot delete " + name);
	}

	@Override
	public void cleanupEmptyDirectories()
	{
	}

	@Override
	public File getDirectAccessFile(String name)
	{
		// There is no local file, so callers must read through read.
		return null;
	}

	@Override
	public ErrorMeaning getExceptionMeaning(IOException e)
	{
		// GridFsException is tested first to keep the core's meaning. Anything unmatched, such as
		// a connection failure wrapped by head or read, is FS_BROKEN.
		if (e instanceof GridFsException)
			return ((GridFsException) e).meaning;
		else if (e instanceof CantDeleteException)
			return ErrorMeaning.CANT_DELETE;
		else if (e instanceof FileNotFoundException)
			return ErrorMeaning.NO_SUCH_FILE;
		else
			return ErrorMeaning.FS_BROKEN;
	}

	@Override
	public boolean fileCopyVerificationRequired()
	{
		return false;
	}
}
