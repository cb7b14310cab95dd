/*
 * Holds one bookmark from a CSX source and converts it into a VideoBookmarkConfig positioned
 * relative to a video file's start.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.export.BookmarkSource;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.StringUtil;

import java.util.Date;

public class CsxVideoBookmark {
    public String file;
    public String name;
    public String description;
    public long timestamp; // 100 nano seconds from Jan 1, 0001

    public boolean isValid() {
        return !StringUtil.isEmpty(file) && timestamp > 0;
    }

    public VideoBookmarkConfig toVideoBookmark(VideoFile vf) {
        VideoBookmarkConfig result = new VideoBookmarkConfig();
        Date bookmarkDate = CsxFileProcessor.utc100NanosToDate(timestamp);
        result.source = BookmarkSource.BOOKMARK_FILE;
        // Offset in milliseconds: a bookmark 90 s after the file start gives 90000, and earlier
        // bookmarks give negative values.
        result.offsetMs = bookmarkDate.getTime() - vf.getStartTimeStamp().getTime();
        result.name = StringUtil.trimToNull(name);
        result.description = StringUtil.trimToNull(description);
        return result;
    }
}
