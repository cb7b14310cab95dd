/*
 * Builds burn-in text from a configured list of elements, rendered in order into one string. The
 * constructor turns each config entry into an element by its type, skipping empty text and logging
 * unknown types. generateBurninText then has each element append its part, reading the device
 * serial, time, frame counter and timing data from the BurninGenerator passed in. The frame
 * counter lives on that generator, so each render advances it. The element list also tells whether
 * timing analysis is needed and how often the shown time changes.
 */
package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.util.Log;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class TextualBurninFormat implements BurninFormat
    {
    private static final Log LOG = Log.makeLog();

    private interface Element
        {
        void render(StringBuilder builder, BurninGenerator context);
        }

    private class ConstantElement implements Element
        {
        private String text;
        
        public ConstantElement(String text) { this.text= text; }

        @Override
        public void render(StringBuilder builder, BurninGenerator context)
            {
            builder.append(text);
            }
        }

    private class DeviceSerialElement implements Element
        {
        @Override
        public void render(StringBuilder builder, BurninGenerator context)
            {
            builder.append(context.deviceSerial);
            }
        }

    private class DateTimeBurnin implements Element
        {
        private DateTimeFormatter dtFormatter;
        private boolean containsSeconds;
        DateTimeBurnin(String format)
            {
            // A null or invalid pattern makes ofPattern throw, which fails the whole constructor.
            dtFormatter = DateTimeFormatter.ofPattern(format);
            // Any lowercase s in the pattern counts as seconds: "HH:mm:ss" gives SECONDS and
            // "HH:mm" gives MINUTES.
            containsSeconds = format.contains("s");
            }

        @Override
        public void render(StringBuilder builder, BurninGenerator context)
            {
            builder.append(context.dateTime.format(dtFormatter));
            }
        public TimeUnit getMostGranularUnit()
            {
            return containsSeconds ? TimeUnit.SECONDS : TimeUnit.MINUTES;
            }
        }

    private class FrameCounterBurnin implements Element
        {
        /**
         * The counter is shown as seven zero-padded digits and wraps to zero, so 9999999 is
         * followed by 0000000.
         */
        private static final int WRAPAT = 10000000;
        private static final String FORMAT = "%07d";

        @Override
        public void render(StringBuilder builder, BurninGenerator context)
            {
            builder.append(String.format(FORMAT, context.frameNumber));
            // Each render advances the counter, so a format with two frame elements shows
            // consecutive numbers within one text.
            context.frameNumber = (context.frameNumber + 1) % WRAPAT;
            }
        }

    private class TimingAnalysisBurnin implements Element
        {
        @Override
        public void render(StringBuilder builder, BurninGenerator context)
            {
            // Without a timing analyzer, the marker !nt! is shown instead.
            if (context.timing == null)
                builder.append("!nt!");
            else
                builder.append(context.timing.getBurnin());
            }
        }

    private Element[] elements;
    
    public TextualBurninFormat(LiveStreamRecordingBurninConfig config)
        {
        ArrayList<Element> elements = new ArrayList<>();
        if (config != null && config.elements != null)
            for (LiveStreamRecordingBurninConfig.IvrBurninElement element : config.elements)
                switch (element.type == null ? "null" : element.type) {
                case "text":
                    // Null or empty text adds no element.
                    if (element.text != null && element.text.length() > 0)
                        elements.add(new ConstantElement(element.text));
                    break;
                case "device":
                    elements.add(new DeviceSerialElement());
                    break;
                case "datetime":
                    elements.add(new DateTimeBurnin(element.text));
                    break;
                case "frame":
                    elements.add(new FrameCounterBurnin());
                    break;
                case "timing":
                    elements.add(new TimingAnalysisBurnin());
                    break;
                default:
                    LOG.error("Unrecognized burnin-element %s", element.type);
                    break;
                }
        
        this.elements = elements.toArray(new Element[elements.size()]);
        }

    @Override
    public String toString()
        {
        // Renders a sample with the current time through a fresh generator, so the frame counters
        // of real generators are not advanced.
        BurninGenerator gen = new BurninGenerator(this, "device");
        gen.dateTime = ZonedDateTime.now();
        return "\"" + generateBurninText(gen) + "\"";
        }
    
    public SubtitleStreamMetadata getMetadata()
        {
        return new SubtitleStreamMetadata(SubtitleStreamPurpose.SIMPLE_BURN_IN, 12);
        }

    @Override
    public String generateBurninText(BurninGenerator generator)
        {
        StringBuilder builder = new StringBuilder(64);
        for (Element el : elements)
            el.render(builder, generator);
        return builder.toString();
        }

    /**
     * True if any element shows timing analysis data.
     */
    public boolean requiresTimingAnalysis()
        {
        for (Element el : elements)
            if (el instanceof TimingAnalysisBurnin)
                return true;
        
        return false;
        }

    @Override
    public TimeUnit getTimeDisplayChangeInterval()
        {
        for (Element e : elements)
            if (e instanceof DateTimeBurnin)
                return ((DateTimeBurnin)e).getMostGranularUnit();
        
        return null;
        }

    }
