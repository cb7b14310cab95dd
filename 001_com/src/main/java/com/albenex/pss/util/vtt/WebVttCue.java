/*
 * Holds one immutable WebVTT cue: an optional identifier, start and end times in milliseconds, and
 * the decoded payload text, with getters for the times in seconds. The nested VoiceTag splits a
 * leading voice span from the payload into a speaker and the remaining text.
 */
package com.albenex.pss.util.vtt;

public class WebVttCue {

    private final String identifier;
    private final long startMs;
    private final long endMs;
    private final String text;

    public WebVttCue(String identifier, long startMs, long endMs, String text) {
        this.identifier = identifier;
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getStartMs() {
        return startMs;
    }

    /**
     * Divides by 1000.0 to keep the fraction, so 1500 ms gives 1.5.
     */
    public double getStartSecs() {
        return startMs / 1000.0;
    }

    public long getEndMs() {
        return endMs;
    }

    public double getEndSecs() {
        return endMs / 1000.0;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "WebVttCue{" +
                "identifier='" + identifier + '\'' +
                ", startMs=" + startMs +
                ", endMs=" + endMs +
                ", text='" + text + '\'' +
                '}';
    }

    /**
     * Represents the <i>voice</i> tag.
     */
    public static class VoiceTag {
        public String speaker;
        public String text;

        private VoiceTag(String speaker, String text) {
            this.speaker = speaker;
            this.text = text;
        }

        /**
         * Text that does not start with "<v" is returned unchanged with an empty speaker.
         * Otherwise the scan starts after "<v" and tracks bracket depth, so nested '<' and '>'
         * characters are kept in the speaker until the matching '>'. For example, "<v Bob>Hello"
         * gives speaker "Bob" and text "Hello". Null text throws on startsWith.
         */
        public static VoiceTag from(String text) {
            StringBuilder speaker = new StringBuilder();
            int voiceEndIdx = 0;
            int indentCount = 1;
            if (text.startsWith("<v")) {
                for(int i=2; i < text.length(); ++i) {
                    char c = text.charAt(i);
                    if (c == '<') {
                        ++indentCount;
                    } else if (c == '>') {
                        --indentCount;
                        if (indentCount <= 0) {
                            voiceEndIdx = i;
                            break;
                        }
                    }
                    speaker.append(c);
                }

                // An index of 0 means no matching '>' was found: the rest of the line is already
                // in speaker, and the text becomes empty.
                text = voiceEndIdx > 0 ? text.substring(voiceEndIdx + 1).trim() : "";
            }
            return new VoiceTag(speaker.toString().trim(), text);
        }
    }

}
