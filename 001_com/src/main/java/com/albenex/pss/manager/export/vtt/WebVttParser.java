/*
 * Reads a WebVTT stream into a list of cues. The constructor checks any byte order mark and wraps
 * the input as a UTF-8 line reader. parse feeds every line to a line parser, signals end of input
 * and closes the reader, so a second call on the same instance would read from a closed reader and
 * fail.
 */
package com.albenex.pss.manager.export.vtt;

import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.vtt.WebVttCue;
import com.albenex.pss.util.vtt.WebVttLineParser;
import com.albenex.pss.util.vtt.WebVttParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;

public class WebVttParser {

    private final BufferedReader reader;

    public WebVttParser(InputStream is) throws IOException {
        BOMInputStream bomInputStream = BOMInputStream.builder().setInputStream(is).get();
        // A byte order mark that names a charset other than UTF-8 is rejected before any text is
        // read.
        if (bomInputStream.hasBOM() && !StringUtil.areEqual(bomInputStream.getBOMCharsetName(), "UTF-8")) {
            throw new WebVttParseException("Invalid file encoding: expected UTF-8 and got " + bomInputStream.getBOMCharsetName(), false);
        }
        InputStreamReader utf8Reader = new InputStreamReader(bomInputStream, StandardCharsets.UTF_8);
        this.reader = new BufferedReader(utf8Reader);
    }

    private String readLine() throws IOException {
        String line = reader.readLine();
        if (line != null) {
            // Carriage returns are removed from each returned line before it reaches the line
            // parser.
            line = line.replace("\r", "");
        }
        return line;
    }

    /**
     * Reads a stringified WebVTT file and returns a collection of cues.
     */
    public List<WebVttCue> parse() throws IOException {
        try {
            ArrayList<WebVttCue> cues = new ArrayList<>();
            // Every cue the line parser emits is appended in order. The offset argument of the
            // callback is ignored.
            WebVttLineParser parser = new WebVttLineParser((cue, offset) -> cues.add(cue), true);

            String line;
            while ((line = readLine()) != null) {
                // Each line is passed with an offset of 0.
                parser.processLine(line, 0L);
            }
            // End of input is reported after the last line, so any cue emitted at that point is
            // still added before the list is returned.
            parser.processEof();
            return cues;
        } finally {
            // The reader is closed even when parsing throws.
            reader.close();
        }
    }
}
