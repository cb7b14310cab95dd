package com.albenex.pss.mediaserver.video;

/**
 * Metadata about a subtitle stream.  This drives how we process the subtitle frames.
 *
 */
public class SubtitleStreamMetadata {

    /**
     * Planned eventual use of the subtitle stream.  Informs how the frames get parsed and processed,
     * what artifacts may be normal, etc.
     */
    public final SubtitleStreamPurpose purpose;

    /**
     * Font size used for the subtitle text.
     */
    public final int fontSize;

    /**
     * No validation; purpose may be null and fontSize is stored as given.
     */
    public SubtitleStreamMetadata(SubtitleStreamPurpose purpose, int fontSize) {
        this.purpose = purpose;
        this.fontSize = fontSize;
    }
}
