package com.albenex.pss.manager.export;

public enum BookmarkSource {
    
    /**
     * Unqualified bookmark.
     */
    BUTTON,

    /**
     * Loaded from a bookmarks file.
     */
    BOOKMARK_FILE, 
    
    /**
     * Has no description of its own.
     */
    WG;
}
