/*
 * Buffers event XML and writes it as one part of a multipart/text HTTP response with the boundary
 * "event". write appends an element line to the buffer. writeEventDelimiterAndFlush wraps the
 * buffered lines in a UnitEvents element that carries the id and a timestamp, writes the part, and
 * flushes the response. Repeated calls add further parts to the same open response.
 */
package com.albenex.pss.manager.webserver.api.genetec;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class GenetecEventWriter {
    private static final String BOUNDARY = "event";
    private String id;
    private HttpServletResponse response;

    private StringBuilder events = new StringBuilder();

    public GenetecEventWriter(String id, HttpServletResponse response) {
        this.id = id;
        this.response = response;
    }

    public void write(GenetecEvent event) {
        // Each event becomes one line ending in CRLF inside the UnitEvents element.
        events.append(event + "\r\n");
    }

    private String getContent() {
        StringBuilder body = new StringBuilder();
        // With nothing buffered, the part is still sent as a self-closing UnitEvents element that
        // carries the id and a timestamp.
        if (events.length() == 0) {
            body.append(String.format(
                    "<UnitEvents Id=\"%s\" Timestamp=\"%s\" />\r\n",
                    id,
                    GenetecUtils.getTimestamp()
            ));
        }
        else {
            body.append(String.format(
                    "<UnitEvents Id=\"%s\" Timestamp=\"%s\">\r\n",
                    id,
                    GenetecUtils.getTimestamp()
            ));
            body.append(events.toString());
            body.append("</UnitEvents>\r\n");
        }
        return body.toString();
    }

    private void writeHeader() {
        response.setHeader("Content-Type", "multipart/text; boundary=" + BOUNDARY);
    }

    public void writeEventDelimiterAndFlush() throws IOException {
        // Headers can only be set before the response is committed, so only the first call sets
        // the multipart content type.
        if (!response.isCommitted()) {
            writeHeader();
        }
        String content = getContent();
        // This writer is not closed, because closing it would also close the servlet output stream
        // and end the multipart stream.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.ISO_8859_1));
        {
            out.write("--" + BOUNDARY + "\r\n");
            out.write("Content-Type: text/xml" + "\r\n");
            // The length counts characters; with ISO-8859-1 each character is one byte, so it
            // matches the byte length.
            out.write("Content-Length: " + content.length() + "\r\n");
            out.write("\r\n");
            out.write(content.toString());
            out.write("\r\n");
            out.flush();
            // PrintWriter swallows I/O errors, so checkError turns a failed write into an
            // IOException for the caller.
            if (out.checkError()) {
                throw new IOException();
            }
            response.flushBuffer();
        }
    }
}
