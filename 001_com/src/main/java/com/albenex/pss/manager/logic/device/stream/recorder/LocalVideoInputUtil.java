package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.DownloadPipe;
import com.albenex.pss.manager.logic.download.DownloadPipeOutputFile;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.VideoDownloadInfo;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.mutable.MutableLong;
import org.bouncycastle.util.Arrays;

/** Methods to create a video-download pipe to process video files from external sources
 * and to generate a VideoDownloadInfo.
 */
public class LocalVideoInputUtil {
	/** Store video as <code>destFile</code> through an MP4/MOV recovering download pipe,
	 * returning the {@link VideoDownloadInfo} for the written file.
	 */
	public static VideoDownloadInfo recoverFile(InputStream input, long length, boolean isMov, DownloadPipeOutputFile destFile,
			MutableLong outLength)
			throws IOException {
		DownloadPipe pipe = null;
		try {
			// The recover file type is chosen from isMov. Progress and error callbacks are
			// discarded.
			pipe = DownloadPipe.create(isMov ? PssFileType.MOV_RECOVER : PssFileType.MP4_RECOVER, null, false, progress -> {},
					error -> {}, destFile, length, null, null, null, null, destFile.getFileName(), GeoFixEntry.GeoLocationSource.USER, null, false);
			for (;;) {
				// A fresh array on each pass means an array already fed is never overwritten by
				// the next read.
				byte[] b = new byte[4096];
				int ln = input.read(b);
				if (ln < 0) {
					break;
				} else if (ln != b.length) {
					// Short reads are trimmed so only bytes actually read are fed. For example, a
					// 100-byte read feeds a 100-byte array.
					b = Arrays.copyOf(b, ln);
				}
				pipe.feed(b);
			}
			pipe.bytesExhausted();
		} finally {
			if (pipe != null) {
				// The pipe is shut down even when reading fails; the results are still queried
				// after shutdown.
				pipe.shutdown();
			}
		}

		outLength.setValue(pipe.getBytesWrittenToStorage());
		return pipe.getVideoInfo(false);
	}
}
