/*
 * Turns bookmarks stored against a video file into records with absolute times, and stores lists
 * of these records as JSON text using the annotation Gson from MetadataGsonBuilder.
 * fromVideoBookmark builds one record. fromJson and toJson convert a whole list; an empty list is
 * written as null and read back as a new empty list. COMPARATOR orders records by start time.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BookmarkConfig {

    private static final Log LOG = Log.makeLog();

    public String name;
    public BookmarkSource src;
    /**
     * fromVideoBookmark leaves clipId and duration null; in this class they are filled only when a
     * record is decoded from JSON.
     */
    public Long clipId;
    public Date startTime;
    public Long duration;
    
    public static BookmarkConfig fromVideoBookmark(VideoBookmarkConfig vfBookmark, VideoFile vf, UiBundle.Accessor serverBundle) {
        BookmarkConfig ibookmark = new BookmarkConfig();
        // The absolute time is the file's start plus the bookmark's millisecond offset: a file
        // starting at 10:00:00.000 with offsetMs 90500 gives 10:01:30.500.
        Date bookmarkTime = new Date(vf.getStartTimeStamp().getTime() + vfBookmark.offsetMs);
        ibookmark.startTime = bookmarkTime;
        // A missing source counts as BUTTON, so the switch below never receives null.
        ibookmark.src = vfBookmark.source == null 
                ? BookmarkSource.BUTTON 
                : vfBookmark.source;
        switch (ibookmark.src) {
            case BOOKMARK_FILE: 
                // A bookmark loaded from a file keeps its own name after the formatted time; a
                // bookmark from any other source is named by the time alone.
                ibookmark.name = serverBundle.formatTimeSecs(bookmarkTime) + " " + vfBookmark.name;
                break;
            default: 
                ibookmark.name = serverBundle.formatTimeSecs(bookmarkTime);
                break;
        }
        return ibookmark;
    }

    public static List<BookmarkConfig> fromJson(String bookmarks) {
        try {
            // Null input, or text of three characters or fewer, gives an empty list without
            // parsing; a decode failure is logged and also gives an empty list.
            if (bookmarks != null && bookmarks.length() > 3) {
                Gson gson = MetadataGsonBuilder.createAnnotationConfigGson();
                return gson.fromJson(bookmarks, new TypeToken<List<BookmarkConfig>>() {}.getType());
            }
        } catch (Throwable t) {
            LOG.warn("Failed to decode bookmarks: %s", bookmarks);
        }
        return new ArrayList<>();
    }

    public static String toJson(List<BookmarkConfig> bookmarks) {
        // A null or empty list gives null rather than JSON text, which fromJson turns back into an
        // empty list.
        if (bookmarks != null && !bookmarks.isEmpty()) {
            Gson gson = MetadataGsonBuilder.createAnnotationConfigGson();
            return gson.toJson(bookmarks);
        } else {
            return null;
        }
    }

    public static Comparator<BookmarkConfig> COMPARATOR = new Comparator<BookmarkConfig>() {
        @Override
        public int compare(BookmarkConfig b1, BookmarkConfig b2) {
            return DateUtil.compare(b1.startTime, b2.startTime);
        }
    };
}
