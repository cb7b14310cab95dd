/*
 * Holds a timecode-track configuration as an ordered list of typed elements. Each element carries
 * the optional settings for its type: operator character limits, time and date formatting,
 * recording start point, free text and GPS flags. The outer class and the nested element class are
 * both Serializable, and both compare by value, field by field, through ObjectUtil.areEqual. A
 * caller picks an element out by type with getElementWithType, which returns the first match. The
 * nested enums supply the allowed values for the element's format fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TimecodeTrackConfigAdto implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after a recompile, as long as the class
     * shape stays compatible.
     */
    private static final long serialVersionUID = -5821915180248668148L;

    /**
     * Starts as an empty mutable list, so a new config has no elements until callers add them.
     * List order is kept, and it decides which duplicate getElementWithType finds.
     */
    public List<TimecodeTrackElementAdto> elements = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The class check above guarantees the same runtime class, so this cast cannot fail.
        // Equality then rests on the element lists, which use the element equals below.
        TimecodeTrackConfigAdto other = (TimecodeTrackConfigAdto) o;
        return ObjectUtil.areEqual(elements, other.elements);
    }

    /**
     * Scans in list order and returns the first element whose type is the same enum constant, or
     * null when none matches. For example, with two elements of one type at positions 0 and 2, the
     * one at 0 is returned and the one at 2 is never reached.
     */
    public TimecodeTrackElementAdto getElementWithType(TimecodeTrackElementType type) {
        return elements.stream().filter(e -> e.type == type).findFirst().orElse(null);
    }

    public enum TimecodeTrackTimezone {
        UTC,
        LOCAL
    }

    public enum TimecodeTrackTimeDateFormat {
        CUSTOM,
        ISO
    }

    public enum TimecodeTrackTimezoneDisplay {
        NONE,
        OFFSET,
        NAME
    }

    public enum TimecodeTrackClockDisplay {
        TWELVE,
        TWENTY_FOUR
    }

    public enum TimecodeTrackDateFormat {
        DMY,
        MDY,
        YMD,
        DMY_DASH,
        YMD_DASH,
        MDY_DASH
    }

    public enum TimecodeTrackYearFormat {
        YY,
        YYYY
    }

    public enum TimecodeTrackRecordingTimeStart {
        FIRST_FRAME,
        RECORD_PRESSED
    }

    /**
     * All settings fields are reference types, so any of them, including type, may be left null.
     */
    public static class TimecodeTrackElementAdto implements Serializable {
        private static final long serialVersionUID = -7444154743494093254L;

        public TimecodeTrackElementType type;
        public Integer operatorMaxChars;
        public Integer operatorMinChars;
        public TimecodeTrackTimeDateFormat timeDateFormat;
        public TimecodeTrackClockDisplay timeDateClock;
        public TimecodeTrackTimezone timeDateZone;
        public TimecodeTrackTimezoneDisplay timeDateZoneDisplay;
        public TimecodeTrackDateFormat timeDateDateFormat;
        public TimecodeTrackYearFormat timeDateYearFormat;
        public TimecodeTrackRecordingTimeStart recordingTimeStartAt;
        public String text;
        public Boolean gpsIncludeTrack;
        public Boolean gpsIncludeSpeed;

        /**
         * Leaves every field null, type included.
         */
        public TimecodeTrackElementAdto() {
            super();
        }

        /**
         * Sets only the type and leaves every other setting null.
         */
        public TimecodeTrackElementAdto(TimecodeTrackElementType type) {
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            TimecodeTrackElementAdto other = (TimecodeTrackElementAdto) o;
            // Compares type by identity, which is valid for enum constants, and the other twelve
            // fields through ObjectUtil.areEqual. All thirteen fields take part, so a new field
            // must also be added to this chain or it will be ignored by equality.
            return type == other.type
                    && ObjectUtil.areEqual(operatorMaxChars, other.operatorMaxChars)
                    && ObjectUtil.areEqual(operatorMinChars, other.operatorMinChars)
                    && ObjectUtil.areEqual(timeDateFormat, other.timeDateFormat)
                    && ObjectUtil.areEqual(timeDateClock, other.timeDateClock)
                    && ObjectUtil.areEqual(timeDateZone, other.timeDateZone)
                    && ObjectUtil.areEqual(timeDateZoneDisplay, other.timeDateZoneDisplay)
                    && ObjectUtil.areEqual(timeDateDateFormat, other.timeDateDateFormat)
                    && ObjectUtil.areEqual(timeDateYearFormat, other.timeDateYearFormat)
                    && ObjectUtil.areEqual(recordingTimeStartAt, other.recordingTimeStartAt)
                    && ObjectUtil.areEqual(text, other.text)
                    && ObjectUtil.areEqual(gpsIncludeTrack, other.gpsIncludeTrack)
                    && ObjectUtil.areEqual(gpsIncludeSpeed, other.gpsIncludeSpeed);
        }
    }
}
