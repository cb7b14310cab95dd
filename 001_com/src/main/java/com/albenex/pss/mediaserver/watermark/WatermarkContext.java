/*
 * Per-viewer values a watermark can show: username, date, time and a signature string.
 * createDefault fills every field with empty strings rather than nulls.
 */
package com.albenex.pss.mediaserver.watermark;

import java.util.Objects;

public class WatermarkContext {

    public String username;
    public String date;
    public String time;
    public String signature;

    protected WatermarkContext() {
    }

    public WatermarkContext(String username, String date, String time, String signature) {
        this.username = username;
        this.date = date;
        this.time = time;
        this.signature = signature;
    }

    public static WatermarkContext createDefault() {
        return new WatermarkContext("", "", "", "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        WatermarkContext that = (WatermarkContext) o;
        // Only username and date are compared, so contexts that differ only in time or signature
        // count as equal.
        return Objects.equals(username, that.username) && Objects.equals(date, that.date);
    }

}
