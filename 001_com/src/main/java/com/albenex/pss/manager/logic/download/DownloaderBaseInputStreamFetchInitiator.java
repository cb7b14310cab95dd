/*
 * Runs a download on its own named thread: a subclass opens an input stream at the requested start
 * offset, and the stream is handed to the download manager's core request registry under the
 * initiation's request id. The closed callback gets an error message if the thread cannot start or
 * the stream cannot be opened, and null once the registry's completion callback has closed the
 * stream. Subclasses supply openInputStream and may override closeInputStream to change how the
 * stream is released.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.UploadInitiation;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

public abstract class DownloaderBaseInputStreamFetchInitiator implements DownloaderFileFetchInitiator {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final String taskName;

    public DownloaderBaseInputStreamFetchInitiator(Logic logic, String taskName) {
        this.logic = logic;
        this.taskName = taskName;
    }

    protected abstract InputStream openInputStream(long startOffset) throws IOException;

    /**
     * Called from the registry's completion callback; an exception here is logged and does not
     * stop closed from being notified.
     */
    protected void closeInputStream(InputStream is) throws IOException {
        is.close();
    }

    @Override
    public void initiateUploadAsync(final UploadInitiation downloadInitiation, final Consumer<String> closed) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    final InputStream is;
                    // Any Throwable while opening ends the thread early and passes its message,
                    // which may be null, to closed.
                    try {
                        is = openInputStream(downloadInitiation.getStartOffset());
                    } catch (Throwable e) {
                        LOG.error(e, "Error initiating download");
                        closed.accept(e.getMessage());
                        return;
                    }

                    // The registry now owns the stream until it invokes this callback, which
                    // closes the stream and then reports success with a null message.
                    logic.getDownloadManager().getCoreDownloadRequestRegistry().incomingStream(downloadInitiation.getRequestId(), is, false, false, f -> {
                        try {
                            closeInputStream(is);
                        } catch (Throwable t) {
                            LOG.error(t, "Error closing download input stream");
                        }
                        closed.accept(null);
                    });
                }
            });
            t.setName("SyncDownload-" + taskName);
            t.start();
        } catch (Throwable t) {
            // Reached only if creating or starting the thread fails, so nothing was opened and
            // only closed needs notifying.
            LOG.error(t, "Error starting sync download thread");
            closed.accept("Failed to start download thread");
        }
    }
}
