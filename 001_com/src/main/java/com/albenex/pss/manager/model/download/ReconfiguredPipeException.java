/*
 * Unchecked exception a pipe processor throws to carry a replacement list of processors along with
 * a chunk to reinsert; VideoFileTypeProbeProcessor throws it with all the bytes it has held back
 * once the file type is known.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.download.ByteProcessingPipe.DataChunk;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.PipeProcessor;

import java.util.List;

public class ReconfiguredPipeException extends RuntimeException {

	private static final long serialVersionUID = -1971013003861219981L;

	private final DataChunk chunkToReinsert;
	private final List<PipeProcessor> newPipeProcessors;

	public ReconfiguredPipeException(DataChunk chunkToReinsert, List<PipeProcessor> newPipeProcessors) {
		this.chunkToReinsert = chunkToReinsert;
		this.newPipeProcessors = newPipeProcessors;
	}

	public DataChunk getChunkToReinsert() {
		return chunkToReinsert;
	}

	public List<PipeProcessor> getNewPipeProcessors() {
		return newPipeProcessors;
	}

}
