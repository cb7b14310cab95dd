/*
 * JAXB object model for a DASH MPD manifest: a presentation holds periods, each period holds
 * adaptation sets, and each set holds representations, with segment templates, timelines, segment
 * bases and audio channel settings hanging off sets or representations. Every XML attribute and
 * element is a public field, so unmarshalling fills the tree directly and marshalling writes it
 * back out. Range and Rate model the two attribute value formats that are not plain numbers or
 * strings, and RangeAdapter and RateAdapter convert them to and from their text form during
 * binding. Periods can be deep-copied through a JSON round trip.
 */
package com.albenex.pss.util.dash;

import com.albenex.pss.mediaserver.codec.CodecServerGson;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class DashManifest {

    // ###########################
    //      XML TOP CLASSES
    // ###########################

    @XmlRootElement(name = "MPD")
    public static class MediaPresentationDescription {

        @XmlAttribute
        public String xmlns;

        @XmlAttribute
        public String profiles;

        @XmlAttribute
        public String type;

        @XmlAttribute
        public String mediaPresentationDuration;

        @XmlAttribute
        public String minBufferTime;

        /**
         * Starts as an empty list, unlike the nested lists below, which stay null when their
         * elements are absent.
         */
        @XmlElement(name = "Period")
        public List<Period> periods = new ArrayList<Period>();

    }

    public static class Period {

        @XmlAttribute
        public String id;

        @XmlAttribute
        public String duration;

        @XmlElement(name = "AdaptationSet")
        public List<AdaptationSet> adaptationSets = new ArrayList<AdaptationSet>();

        /**
         * Deep copy by serialising to JSON and back with the shared Gson instance, so every nested
         * set and representation is duplicated; a null period gives null.
         */
        public static Period clonePeriod(Period period) {
            if (period == null) {
                return null;
            }
            return CodecServerGson.GSON.fromJson(CodecServerGson.GSON.toJson(period), Period.class);
        }
    }

    public static class EssentialProperty {

        @XmlAttribute
        public String schemeIdUri;

        @XmlAttribute
        public String value;
    }

    public static class AdaptationSet {

        /**
         * Wrapper types let an absent attribute stay null rather than defaulting to zero or false.
         */
        @XmlAttribute
        public Integer trickModeFor;

        @XmlAttribute
        public Integer maxHeight;

        @XmlAttribute
        public Integer maxWidth;

        @XmlAttribute
        public String mimeType;

        @XmlAttribute
        public String contentType;

        @XmlAttribute
        public Boolean segmentAlignment;

        @XmlAttribute
        public String startWithSAP;

        @XmlAttribute
        public Boolean subsegmentAlignment;

        @XmlAttribute
        public String subsegmentStartsWithSAP;

        @XmlAttribute
        public Integer audioSamplingRate;

        @XmlAttribute
        public String id;

        @XmlAttribute
        public String group;

        @XmlJavaTypeAdapter(RateAdapter.class)
        @XmlAttribute
        public Rate maxFrameRate;

        @XmlAttribute
        public String sar;

        @XmlAttribute
        public String label;

        @XmlElement(name = "EssentialProperty")
        public EssentialProperty essentialProperty;

        @XmlElement(name = "SegmentTemplate")
        public SegmentTemplate segmentTemplate;

        /**
         * Stays null when the set has no Representation elements.
         */
        @XmlElement(name = "Representation")
        public List<Representation> representations;

        @XmlElement(name = "AudioChannelConfiguration")
        public AudioChannelConfiguration audioChannelConfiguration;

    }

    // ###########################
    //      REPRESENTATION
    // ###########################

    public static class Representation {

        @XmlAttribute
        public Long bandwidth;

        @XmlAttribute
        public Integer maxPlayoutRate;

        @XmlAttribute
        public String codecs;

        @XmlJavaTypeAdapter(RateAdapter.class)
        @XmlAttribute
        public Rate frameRate;

        @XmlAttribute
        public Integer height;

        @XmlAttribute
        public Integer width;

        @XmlAttribute
        public String id;

        @XmlAttribute
        public String scanType;

        @XmlAttribute
        public Integer audioSamplingRate;

        @XmlElement(name = "EssentialProperty")
        public EssentialProperty essentialProperty;

        @XmlElement(name = "SegmentTemplate")
        public SegmentTemplate segmentTemplate;
 
        @XmlElement(name = "AudioChannelConfiguration")
        public AudioChannelConfiguration audioChannelConfiguration;

        @XmlElement(name = "BaseURL")
        public String baseURL;

        @XmlElement(name = "SegmentBase")
        public SegmentBase segmentBase;
    }

    // ###########################
    //      SEGMENTTEMPLATE
    // ###########################

    public static class SegmentTemplate {

        @XmlAttribute
        public Long duration;

        @XmlAttribute
        public String initialization;

        @XmlAttribute
        public String media;

        @XmlAttribute
        public Integer startNumber;

        @XmlAttribute
        public Integer timescale;

        @XmlElement(name = "SegmentTimeline")
        public SegmentTimeline segmentTimeline;

    }

    public static class SegmentTimeline {

        /**
         * Stays null when the timeline has no S elements.
         */
        @XmlElement(name = "S")
        public List<SegmentTimelineEntry> entries;

    }

    public static class SegmentTimelineEntry {

        /**
         * Optional start time, null when an entry just continues from the previous one.
         */
        @XmlAttribute
        public Long t;

        /**
         * Primitive, so an entry without a d attribute reads as 0.
         */
        @XmlAttribute
        public long d;

        /**
         * Optional repeat count; null when absent.
         */
        @XmlAttribute
        public Integer r;

    }

    // ###########################
    //      AUDIO CHANNELS
    // ###########################

    public static class AudioChannelConfiguration {

        @XmlAttribute
        public String schemeIdUri;

        @XmlAttribute
        public Integer value;

    }

    // ###########################
    //       SEGMENT BASE
    // ###########################

    public static class SegmentBase {

        @XmlAttribute
        public Long timescale;

        @XmlAttribute
        public Long presentationTimeOffset;

        @XmlAttribute
        public Boolean indexRangeExact;

        @XmlJavaTypeAdapter(RangeAdapter.class)
        @XmlAttribute
        public Range indexRange;

        @XmlElement(name = "Initialization")
        public Initialization initialization;

    }

    public static class Initialization {

        @XmlJavaTypeAdapter(RangeAdapter.class)
        @XmlAttribute
        public Range range;

    }


    // ###########################
    //           UTILS
    // ###########################


    public static class Range {

        public long start;
        public long end;

        /**
         * Splits on every hyphen, so the text must hold exactly two parts; "0-499" gives start 0
         * and end 499, while "100" or "1-2-3" throw NumberFormatException, as do non-numeric parts
         * from parseLong.
         */
        public Range(String value) {
            String[] parts = value.split("-");
            if (parts.length != 2) {
                throw new NumberFormatException("Incorrect range format");
            }
            start = Long.parseLong(parts[0]);
            end = Long.parseLong(parts[1]);
        }

        public Range(long start, long end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            return "" + start + "-" + end;
        }

        public long getByteCount() {
            return this.end - this.start + 1;
        }

    }

    /**
     * Frame rate held either as a whole number or as a fraction, keeping the form it was parsed
     * from so toString reproduces it.
     */
    public static class Rate {

        private int value;
        /**
         * Null when the rate was a whole number; set only by the fractional form.
         */
        private Integer divisor;

        /**
         * "30000/1001" stores 30000 and 1001; "25" stores only 25; any other shape fails in
         * parseInt with NumberFormatException.
         */
        public Rate(String value) {
            String[] parts = value.split("/");
            if (parts.length == 2) {
                this.value = Integer.parseInt(parts[0]);
                this.divisor = Integer.parseInt(parts[1]);
            } else {
                this.value = Integer.parseInt(value);
            }
        }

        public Rate(int value) {
            this.value = value;
        }

        public int getValue() {
            // Integer division, so the fractional part is dropped: 30000/1001 gives 29.
            return divisor != null ? value / divisor : value;
        }

        @Override
        public String toString() {
            if (divisor != null) {
                return "" + value + "/" + divisor;
            }
            return String.valueOf(value);
        }

    }

    /**
     * Lets JAXB read and write Range attributes as "start-end" text; a null range marshals to null
     * so the attribute is left out.
     */
    public static class RangeAdapter extends XmlAdapter<String, Range> {

        @Override
        public Range unmarshal(String value) throws Exception {
            return new Range(value);
        }

        @Override
        public String marshal(Range range) throws Exception {
            if (range != null) {
                return range.toString();
            }
            return null;
        }

    }

    /**
     * Lets JAXB read and write Rate attributes as "n" or "n/d" text; a null rate marshals to null
     * so the attribute is left out.
     */
    public static class RateAdapter extends XmlAdapter<String, Rate> {

        @Override
        public Rate unmarshal(String value) throws Exception {
            return new Rate(value);
        }

        @Override
        public String marshal(Rate rate) throws Exception {
            if (rate != null) {
                return rate.toString();
            }
            return null;
        }

    }

}
