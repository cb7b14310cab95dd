/*
 * Fills the placeholders {username}, {date}, {time} and {signature} in watermark text with values
 * fixed at construction. A placeholder whose value StringUtil.isNotEmpty rejects stays in the text
 * as written, and null text returns null.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.util.StringUtil;

public class WatermarkTextProcessorImpl implements WatermarkTextProcessor {

    private final String username;

    private final String date;

    private final String time;

    private final String signature;

    public WatermarkTextProcessorImpl(String username, String date, String time, String signature) {
        this.username = username;
        this.date = date;
        this.time = time;
        this.signature = signature;
    }

    @Override
    public String process(String value) {

        if (value == null) {
            return null;
        }

        String result = value;
        // Replacements run in sequence on the growing result, so a username that itself contains
        // "{date}" would have that part replaced by the next step.
        result = replaceIfDefined(result, "{username}", username);
        result = replaceIfDefined(result, "{date}", date);
        result = replaceIfDefined(result, "{time}", time);
        result = replaceIfDefined(result, "{signature}", signature);

        return result;
    }

    private String replaceIfDefined(String src, String oldValue, String newValue) {
        return StringUtil.isNotEmpty(newValue) ? src.replace(oldValue, newValue) : src;
    }
}
