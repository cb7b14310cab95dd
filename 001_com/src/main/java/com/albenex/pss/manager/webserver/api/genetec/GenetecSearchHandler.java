/*
 * Parses the XML body of a video search request with SAX and fills one SearchRequest as the
 * elements stream past. startElement records which of five known elements is open. characters
 * converts that element's text into the matching request field, and endElement resets the state so
 * that text outside those elements is ignored. Input identifiers become zero-based indices into
 * the outputs list given to the constructor, and indices that are out of range or point to null
 * entries are dropped.
 */
package com.albenex.pss.manager.webserver.api.genetec;

import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.util.StringUtil;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class GenetecSearchHandler extends DefaultHandler
{
    /**
     * Mutable result of one parse; each field keeps its Java default (null, 0 or false) when its
     * element is absent.
     */
    public static class SearchRequest
    {
        /** Output index */
        public List<Integer> outputs;

        public Date start;

        public Date end;

        /** Might be null, if so allow whatever the server is configured for */
        public Integer maximumNumberOfResults;

        /** Server assigned search session identifier */
        public long session;

        /**
         * True once a NextResultsRequest element has opened; this handler never clears it.
         */
        public boolean continuation;

        /** Not yet supported */
        public Long startEntityId;

        @Override
        public String toString()
        {
            return String.format("search request %s [%s] %s-%s %s %s", //
                session, Joiner.on(",").join(this.outputs), //
                this.start, this.end, //
                this.maximumNumberOfResults, this.continuation);
        }

    }

    /**
     * Selects which field characters parses the text into; UNKOWNN makes characters ignore the
     * text.
     */
    private enum State
    {
        UNKOWNN, //
        VIDEO_INPUT, //
        START_TIME, //
        END_TIME, //
        MAX_RESULTS, //
        SESSION_ID;
    }

    private final List<RtspOutput> outputs;

    private final SearchRequest request;

    private State state;

    public GenetecSearchHandler(List<RtspOutput> outputs)
    {
        super();
        this.outputs = outputs;
        this.request = new SearchRequest();
        this.state = State.UNKOWNN;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // Only qName is matched, so names are compared with any prefix included; an unknown
        // element leaves the state as it was.
        switch (qName)
        {
            case "VideoInputNum":
                this.state = State.VIDEO_INPUT;
                break;
            case "StartTime":
                this.state = State.START_TIME;
                break;
            case "EndTime":
                this.state = State.END_TIME;
                break;
            case "MaxResults":
                this.state = State.MAX_RESULTS;
                break;
            case "SearchSessionId":
                this.state = State.SESSION_ID;
                break;
            case "NextResultsRequest":
                this.request.continuation = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        // Every closing tag resets the state, so whitespace or text after a known element is not
        // parsed into its field.
        this.state = State.UNKOWNN;
    }

    // "2054-01-01T00:16:44.676Z"
    @Override
    public void characters(char[] ch, int start, int length)
    {
        switch (this.state)
        {
            case VIDEO_INPUT:
                // can be empty (e.g. town center) or telegraphic list ('1,15')
                final List<String> identifiersForInputs = Arrays.asList(new String(ch, start, length).split(","));
                // Example with 10 outputs and text '1,15': the identifiers become indices 0 and
                // 14, index 14 fails the size check, so outputs is [0].
                this.request.outputs = //
                    mapIdentifiersToIndices(identifiersForInputs) //
                        .filter(index -> index >= 0 && index < outputs.size() && outputs.get(index) != null) // skip invalid outputs
                        .boxed() //
                        .toList();
                break;
            case START_TIME:
                // "2054-01-01T00:16:44.676Z"
                this.request.start = GenetecUtils.toDate(new String(ch, start, length));
                break;
            case END_TIME:
                // "2054-02-01T00:16:44.676Z"
                this.request.end = GenetecUtils.toDate(new String(ch, start, length));
                break;
            case MAX_RESULTS:
                // can be empty (FlexWatch)
                final String maximumNumberOfResults = new String(ch, start, length);
                // Empty text gives null, meaning no limit from the client; any other text must be
                // a decimal integer or parseInt throws NumberFormatException out of the parse.
                this.request.maximumNumberOfResults = //
                    (StringUtil.isEmpty(maximumNumberOfResults) ? null : Integer.valueOf(Integer.parseInt(maximumNumberOfResults)));
                break;
            case SESSION_ID:
                final String sessionIdentifier = new String(ch, start, length);
                this.request.session = Long.parseLong(sessionIdentifier);
                break;
            default:
                break;
        }
    }

    private IntStream mapIdentifiersToIndices(List<String> identifiersForInputs)
    {
        // A null or empty list selects every output, indices 0 to size - 1, and the caller still
        // filters out null entries.
        if (identifiersForInputs == null || identifiersForInputs.isEmpty())
            return IntStream.range(0, this.outputs.size());

        // identifiers are 1-based, indices 0-based
        return identifiersForInputs.stream() //
            .mapToInt(identifier -> Integer.parseInt(identifier) - 1);
    }

    public SearchRequest getRequest()
    {
        // Returns the live request, not a copy.
        return this.request;
    }

}
