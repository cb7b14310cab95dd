package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.GeoFixEntry.GeoLocationSource;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.DateUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Imports a file of a device from a stream that some other party supplies (an upload, a copied
 * file), through the same download process as a file fetched from the device, and waits for it.
 */
public final class ImportFileUtil {

	private ImportFileUtil() {
	}

	/**
	 * Downloads the stream as the device's file and returns the finished download: its state is
	 * sDone when the file was stored, else it tells why not. The stream is read once from the
	 * start and left open for the caller to close.
	 *
	 * @param location Where the file was recorded, or null when it isn't known.
	 * @param auditSession Session of the user who imports, or null for the system.
	 * @param mtime Modification time of the file, or null for now.
	 */
	public static DownloadImpl importFile(DeviceController deviceController, String fileName, long length, InputStream content,
			GeoLocation location, AuditSession auditSession, Date mtime) throws InterruptedException {
		// The download is wired to this device's logic, so it runs on that logic's executors like
		// a fetched file.
		Logic logic = deviceController.getLogic();
		CountDownLatch terminated = new CountDownLatch(1);

		DownloaderBaseInputStreamFetchInitiator fetchInitiator = new DownloaderBaseInputStreamFetchInitiator(logic, "import-" + fileName) {
			@Override
			protected InputStream openInputStream(long startOffset) throws IOException {
				// The supplied stream can't be rewound, so any start past 0 fails; canResume
				// returns false for the same reason.
				if (startOffset != 0) {
					throw new IOException("An imported stream can only be read from its start");
				}
				return content;
			}

			@Override
			protected void closeInputStream(InputStream is) {
				// The caller owns the stream.
			}

			@Override
			public boolean canResume() {
				return false;
			}
		};

		// The terminated listener releases the latch that importFile waits on. A missing mtime
		// becomes now, and the location source is IMPORT only when a location is given.
		DownloadImpl download = new DownloadImpl(logic, deviceController, false, null, fileName, fileName, null, length,
				mtime != null ? mtime : DateUtil.getNow(), null, d -> terminated.countDown(), null, fetchInitiator, null, null,
				location, location != null ? GeoLocationSource.IMPORT : null, auditSession, false, null, false, null);

		DownloadManager manager = logic.getDownloadManager();
		download.setup(manager.getExecutor(), manager.getAnalysisExecutor(), null, (where, bytes) -> { }, null);
		download.startAsync(false);
		// Blocks until the download terminates; an interrupt is thrown to the caller without
		// cancelling the download.
		terminated.await();
		return download;
	}
}
