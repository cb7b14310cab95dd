/*
 * Computes one digest of the file for each requested type. When the file opens with a readable
 * .pss header qbox followed by an index qbox, it also computes a second set covering only the
 * bytes after those two qboxes. The file is read twice: first to probe the headers and find where
 * the payload starts, then from the beginning to feed every digester. The returned list holds the
 * whole-file digests in digestTypes order, then, for recognised files, the payload digests in the
 * same order.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBoxHeader;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class PssFileDigester {

    private static final Log LOG = Log.makeLog() ;

    public static List<Digest> createDigests( File file, Digest.DigestType... digestTypes ) throws IOException {
        MessageDigest[] digesters = new MessageDigest[digestTypes.length];
        for (int d = 0; d < digestTypes.length; d++) {
            digesters[d] = DigestController.createDigester( digestTypes[d] );
        }
        MessageDigest[] pssDigesters = null;
        InputStream is = null;
        try {
            is = new BufferedInputStream( new FileInputStream( file ) );
            QBoxHeader pssQBoxHeader;
            boolean isPss = false;
            long pssOffset = 0 ;
            // Check streamed data to see if it has the .pss signature
            try {
                pssQBoxHeader = QBoxReader.readQBoxHeader( is, true ) ;
                is.skip( pssQBoxHeader.getOffsetToNextQBox() );
                // if the next qbox can't be read as a index qbox then a MalformedQBoxException will be thrown
                QBoxHeader pssIndexQBoxHeader = QBoxReader.readQBoxHeader( is, false );
                // isPss is set only once both headers have been read. An exception leaves it false
                // and pssDigesters null, so only whole-file digests are produced.
                isPss = true ;

                // The payload starts after both qboxes. For example, a header offset of 40 and an
                // index offset of 200 give a pssOffset of 240.
                pssOffset = pssQBoxHeader.getOffsetToNextQBox() + pssIndexQBoxHeader.getOffsetToNextQBox();
                pssDigesters = new MessageDigest[digestTypes.length];
                for (int d = 0; d < digestTypes.length; d++) {
                    pssDigesters[d] = DigestController.createDigester( digestTypes[d] );
                }
            }
            catch ( IOException iox ) {
                // Both failures are only logged, not rethrown, so digesting still goes ahead over
                // the whole file.
                LOG.info( "Can't read pssHeader and Index from file - assume not a pss file: %s", file ) ;
            }
            catch ( MalformedQBoxException e ) {
                LOG.info( "Malformed qbox exception - assume pss file is corrupt: %s", file );
            }
            // Reset input to beginning of file
            is.close();
            is = new BufferedInputStream( new FileInputStream( file ) );

            byte[] buffer = new byte[1024];
            long nBytesTotal = 0;
            int nBytes;
            while((nBytes = is.read( buffer )) != -1) {
                // empty read, try again
                if (nBytes == 0) {
                    continue;
                }            
                int bytesToWrite = nBytes;
                int offset = 0;
                // Handles the single buffer that straddles pssOffset. With nBytesTotal 0, nBytes
                // 1024 and pssOffset 240, bytesToWrite is 784 and offset is 240, so only bytes 240
                // onward reach the payload digesters.
                if (isPss && nBytesTotal < pssOffset && nBytesTotal + nBytes > pssOffset) {
                    bytesToWrite = (int)(nBytesTotal + nBytes - pssOffset);
                    offset = nBytes - bytesToWrite;
                }
                nBytesTotal += nBytes;
                for (MessageDigest digester : digesters) {
                    digester.update( buffer, 0, nBytes );
                }
                // Tested after nBytesTotal has been advanced. Buffers ending at or before
                // pssOffset are skipped, and buffers wholly past it keep offset 0 and the full
                // count.
                if (isPss && nBytesTotal > pssOffset) {
                    for (MessageDigest pssDigester : pssDigesters) {
                        pssDigester.update( buffer, offset, bytesToWrite );
                    }
                }
            }
            List<Digest> digests = new ArrayList<Digest>();
            for (int d = 0; d < digestTypes.length; d++) {
                digests.add(new Digest(digestTypes[d], digesters[d].digest()));
            }
            if (isPss) {
                for (int d = 0; d < digestTypes.length; d++) {
                    Digest digest = new Digest(digestTypes[d], pssDigesters[d].digest());
                    digests.add(digest);
                }
            }
            return digests;
        }
        finally {
            // Closes the second stream; the probing stream was already closed before the file was
            // reopened.
            IoUtil.close( is );
        }
    }
}
