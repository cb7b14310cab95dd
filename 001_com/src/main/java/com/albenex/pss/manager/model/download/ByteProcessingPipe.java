package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.download.DownloadPipeOutputFile;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.OutputStreamWithCommitControl;
import com.albenex.pss.util.Utf8LineBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * A pipe that pushes chunks of bytes through a chain of processors. Progress is updated whenever the first processor (the
 * producer) yields a chunk. EOF is managed by bubbling bytesExhausted down the pipe, notifying each processor of the end of
 * chunks once the processors before it have been drained.
 */
public class ByteProcessingPipe
{
	private static final Log	LOG	= Log.makeLog();

	public static class DataChunk
	{
		private byte[]	data;

		public DataChunk(byte[] data)
		{
			this.data = data;
		}

		public byte[] getData()
		{
			return data;
		}

		public int getSize()
		{
			return data.length;
		}
	}

	public interface PipeProcessor
	{
		boolean offer(DataChunk chunk) throws IOException, ReconfiguredPipeException;

		void endOfChunks() throws IOException;

		DataChunk poll() throws IOException;

		void tidyUp() throws IOException;

		long doPostProcessing(Consumer<Long> storageWriteListener);
	}

	/** Implements a simple in-memory chunk queue. */
	public static abstract class AbstractPipeProcessor implements PipeProcessor
	{
		/**
		 * Starts with room for two chunks; the ArrayDeque grows as needed, so offer never refuses
		 * a chunk.
		 */
		Queue<DataChunk>	chunks	= new ArrayDeque<>(2);

		@Override
		public boolean offer(DataChunk chunk) throws IOException
		{
			chunks.add(chunk);
			return true;
		}

		@Override
		public void endOfChunks() throws IOException
		{
		}

		@Override
		public DataChunk poll() throws IOException
		{
			return chunks.poll();
		}

		@Override
		public void tidyUp() throws IOException
		{
			chunks.clear();
		}

		@Override
		public long doPostProcessing(Consumer<Long> storageWriteListener)
		{
			return 0L;
		}
	}

	public static abstract class AbstractPipeLineProcessor extends AbstractPipeProcessor implements PipeProcessor
	{
		private static final int				MAX_LINE_LENGTH		= 4 * 1024;
		private static final int				MAX_FILE_SIZE		= 100_000_000;
		private Utf8LineBuffer					lineBuffer;
		private int								bytesLeft			= MAX_FILE_SIZE;
		private boolean							lengthWarn;
		private boolean							lineWarn;

		public AbstractPipeLineProcessor()
		{
			// Each completed line arrives here; the warning is logged once per processor, for the
			// first truncated line only.
			lineBuffer = new Utf8LineBuffer(MAX_LINE_LENGTH, (b, line) -> {
				if (lineBuffer.getCurrentLineTruncated() && !lineWarn)
				{
					lineWarn = true;
					LOG.warn("Truncated line in %s after %s bytes", getFileDescription(), MAX_LINE_LENGTH);
				}
				processLine(line);
			});
		}

		@Override
		public boolean offer(DataChunk chunk) throws IOException
		{
			if (bytesLeft <= 0)
			{
				// no processing
				if (!lengthWarn)
				{
					lengthWarn = true;
					LOG.warn("Truncated %s after %s bytes", getFileDescription(), MAX_FILE_SIZE);
				}
			}
			else
			{
				var data = chunk.getData();
				// Clamped at zero so later chunks take the bytesLeft <= 0 branch and are no longer
				// parsed into lines. For example, with 100 bytes left a 32768-byte chunk leaves 0,
				// not a negative count.
				bytesLeft = Math.max(0, bytesLeft - data.length);
				// A chunk may end partway through a line; the line buffer holds the partial tail
				// until later bytes or flush complete it.
				lineBuffer.feed(data);
			}
			// The chunk is queued for the next processor even once line parsing has stopped, so
			// only line processing is capped, never the data passed on.
			return super.offer(chunk);
		}

		abstract protected void processLine(String line);

		abstract protected String getFileDescription();

		@Override
		public void endOfChunks() throws IOException
		{
			super.endOfChunks();
			// Flushing after the superclass call delivers a final line that had no terminating
			// newline.
			lineBuffer.flush();
		}
	}

	public static class ProducerFromBytes extends AbstractPipeProcessor
	{
		public boolean offer(byte[] bytes)
		{
			chunks.add(new DataChunk(bytes));
			return true;
		}

		@Override
		public DataChunk poll()
		{
			return chunks.poll();
		}
	}

	/** Ideal for Stream sources, e.g. network data or a file. */
	public static class ProducerFromStream extends AbstractPipeProcessor
	{
		private InputStream	is;
		private byte[]		buffer	= new byte[32768];

		public ProducerFromStream(InputStream is)
		{
			this.is = is;
		}

		/** Allow reusing the storage producer by supplying a new source */
		public void setInputStream(InputStream is)
		{
			this.is = is;
		}

		@Override
		public boolean offer(DataChunk chunk)
		{
			throw new UnsupportedOperationException("The " + ProducerFromStream.class.getSimpleName() + " doesn't accept DataChunks");
		}

		@Override
		public DataChunk poll() throws IOException
		{
			if (is == null)
				return null;

			// A read of zero or less, including -1 at end of stream, is reported as no chunk, so
			// the pipe treats it as the producer being empty for now.
			int nRead = is.read(buffer);
			if (nRead <= 0)
				return null;

			// The chunk gets its own copy because the 32 KB buffer is reused by the next read.
			byte[] data = new byte[nRead];
			System.arraycopy(buffer, 0, data, 0, nRead);
			return new DataChunk(data);
		}

		@Override
		public void tidyUp() throws IOException
		{
			super.tidyUp();
			IoUtil.close(is);
			// Prevent additional calls to poll
			is = null;
		}
	}

	public interface StorageWritingPipeProcessor extends PipeProcessor
	{
		long getBytesWrittenToStorage();
	}

	public static class ConsumerToStream extends AbstractPipeProcessor implements StorageWritingPipeProcessor
	{
		private final OutputStream					os;
		private final OutputStreamWithCommitControl	commitControl;
		private DownloadPipeOutputFile				file;
		private Consumer<Long>						storageWriteListener;
		private long								bytesWritten;

		/**
		 * @param readOnly The destination data is just bypassed and accepted/logged, but never written.
		 */
		public ConsumerToStream(DownloadPipeOutputFile file, Consumer<Long> storageWriteListener, boolean readOnly) throws IOException
		{
			this(readOnly ? OutputStream.nullOutputStream() : file.write());
			this.file = file;
			this.storageWriteListener = storageWriteListener;
		}

		public ConsumerToStream(OutputStream os)
		{
			this.os = os;
			// When the stream supports commit control, commit-on-close is turned off so a close
			// from tidyUp without a prior endOfChunks does not commit the output.
			this.commitControl = os instanceof OutputStreamWithCommitControl ? (OutputStreamWithCommitControl)os : null;
			if (commitControl != null)
				commitControl.setCommitOnClose(false);
		}

		@Override
		public boolean offer(DataChunk chunk) throws IOException
		{
			LOG.trace("Writing %d bytes to %s", chunk.getSize(), file);
			os.write(chunk.getData());
			bytesWritten += chunk.getSize();
			if (storageWriteListener != null)
				storageWriteListener.accept((long)chunk.getSize());
			return true;
		}

		@Override
		public void endOfChunks() throws IOException
		{
			// Only a normal end of chunks re-enables the commit before closing.
			if (commitControl != null)
				commitControl.setCommitOnClose(true);
			os.close();
		}

		@Override
		public void tidyUp() throws IOException
		{
			IoUtil.close(os);
			IoUtil.close(file);
		}

		@Override
		public long getBytesWrittenToStorage()
		{
			return bytesWritten;
		}
	}

	/** Writes chunks to a file and also passes them on. */
	public static class TeePipeProcessor extends ConsumerToStream
	{
		public TeePipeProcessor(File file) throws IOException
		{
			super(new BufferedOutputStream(new FileOutputStream(file), 8192));
		}

		@Override
		public boolean offer(DataChunk chunk) throws IOException
		{
			// Writes through ConsumerToStream first, then queues the same chunk so the next
			// processor also receives it.
			super.offer(chunk);
			// Pass the chunk onto downstream
			this.chunks.add(chunk);
			return true;
		}
	}

	private List<PipeProcessor>			processors;

	private Consumer<Long>				progress;
	private Consumer<Long>				storageWriteListener;

	/** The index of the processor currently being drained. */
	private int							drainingIndex;
	/**
	 * When a drained processor has nothing left and eofNotified was false, it is notified of EOF (once bytesExhausted is set) and
	 * polled again. If it was true, that stage is fully drained and draining moves on to the next processor.
	 */
	private boolean						eofNotified;

	/** The producer (first processor) has given us all of it's bytes. */
	private boolean						bytesExhausted;

	/** Bytes taken from the producer. */
	private long						bytesRead;
	private long						bytesExpected;

	/** Bytes added to the output by post-processing. */
	private long						extraBytesHackedIntoFileInPostProcessing;

	public ByteProcessingPipe(Consumer<Long> progress, Consumer<Long> storageWriteListener, List<PipeProcessor> processors,
			long expected)
	{
		this.progress = progress;
		this.storageWriteListener = storageWriteListener;
		this.processors = processors;
		this.bytesExpected = expected;
	}

	private void progress(long increment)
	{
		bytesRead += increment;
		progress.accept(bytesRead);
	}

	public long getBytesRead()
	{
		return bytesRead;
	}

	public long getBytesExpected()
	{
		return bytesExpected;
	}

	/**
	 * Process upwards to the final layer, upon reaching the final level start bubbling downwards from the bottom notifying each preceding
	 * layer of bytes_exhausted.
	 */
	public void process() throws IOException
	{
		int numProcessors = processors.size();
		int pi = processors.size() - 1;
		// Draining runs from producer to last processor. A stage is finished only after it has
		// returned no chunk, been given endOfChunks (when the producer is exhausted), and then
		// returned no chunk again.
		while (drainingIndex < numProcessors)
		{
			var p = processors.get(pi);
			var chunk = p.poll();
			if (chunk == null)
			{
				// An upstream stage may still have chunks, so step back toward the stage being
				// drained before deciding on end of data.
				if (drainingIndex < pi)
				{
					pi--;
					continue;
				}

				if (!eofNotified)
				{
					// Without bytesExhausted the flag is still set, so the next empty poll
					// advances draining even though endOfChunks was not sent; the pipe can be
					// resumed later by calling process again.
					if (bytesExhausted)
						p.endOfChunks();
					// else the producer has not given us everything, keep processing right
					eofNotified = true;
					continue;
				}
				else
				{
					// This stage is drained
					eofNotified = false;
					drainingIndex++;
					pi++;
					continue;
				}
			}
			// Progress counts only bytes taken from the producer, not bytes produced by later
			// stages.
			if (pi == 0)
				progress(chunk.getSize());
			pi++;
			// Push it up the pipe until it's processed
			boolean offered = false;
			while (!offered)
			{
				try
				{
					processors.get(pi).offer(chunk);
					offered = true;
				}
				catch (ReconfiguredPipeException e)
				{
					// Replace the current processor with the new ones and re-insert the chunk
					var newProcessors = processors.subList(pi, pi + 1);
					newProcessors.remove(0);
					newProcessors.addAll(e.getNewPipeProcessors());
					chunk = e.getChunkToReinsert();
					numProcessors += newProcessors.size() - 1;
				}
			}
		}
		// Resetting allows process to be called again for the next batch of producer data.
		drainingIndex = 0;
	}

	public void bytesExhausted() throws IOException
	{
		bytesExhausted = true;
		process();
		shutdown();

		// Post-processing runs only when at least the expected byte count was read, so a short or
		// cut-off input gets none.
		if (bytesRead >= bytesExpected)
		{
			// Now that we know we have the entire input and data is processed, trigger post processing
			for (var p : processors)
			{
				extraBytesHackedIntoFileInPostProcessing += p.doPostProcessing(storageWriteListener);
			}
		}
	}

	/** Tidies up every processor. */
	public void shutdown()
	{
		for (var p : processors)
		{
			try
			{
				p.tidyUp();
			}
			catch (Throwable t)
			{
				LOG.error(t, "Error tidying up %s", p);
			}
		}
	}

	public long getBytesWrittenToStorage()
	{
		var lastProcessor = processors.get(processors.size() - 1);
		// Assumes the last processor writes to storage; any other type throws ClassCastException.
		var storageWriter = (StorageWritingPipeProcessor)lastProcessor;
		return storageWriter.getBytesWrittenToStorage() + extraBytesHackedIntoFileInPostProcessing;
	}

}
