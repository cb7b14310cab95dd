/*
 * Watches qbox chunks passing through a pipe and hands each header, decoded qbox and raw bytes to
 * a PssFrameRateChecker, then forwards every chunk, checked or not, through the base offer
 * unchanged. Post-processing logs the checker's debug output when it reports definite frame loss.
 * Both post-processing and tidy-up clear the checker.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.qbox.PssFrameRateChecker;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Ternary;

import java.io.IOException;
import java.util.function.Consumer;

public class PssFrameRateProcessor extends ByteProcessingPipe.AbstractPipeProcessor {
    private static final Log LOG = Log.makeLog();

    private PssFrameRateChecker checker;

    public PssFrameRateProcessor() {
        checker = new PssFrameRateChecker();
    }

    public Ternary hasFrameLoss() {
        return checker.hasFrameLoss();
    }

    @Override
    public boolean offer(ByteProcessingPipe.DataChunk dataChunk) throws IOException {
        if (dataChunk instanceof PssQBoxProcessor.QBoxDataChunk) {
            final PssQBoxProcessor.QBoxDataChunk qbChunk = (PssQBoxProcessor.QBoxDataChunk)dataChunk;
            checker.addQBox(qbChunk.getQboxHeader(), qbChunk.getQbox(), qbChunk.getData());
        }
        return super.offer(dataChunk);
    }

    @Override
    public long doPostProcessing(Consumer<Long> storageWriteListener) {
        // The result is three-valued; only TRUE is logged.
        if (checker.hasFrameLoss() == Ternary.TRUE) {
            LOG.error(checker.getDebugOutput());
        }
        checker.clear();
        // Always returns zero and never calls the storage write listener.
        return 0l;
    }
    @Override
    public void tidyUp() throws IOException {
        checker.clear();
        super.tidyUp();
    }
}
