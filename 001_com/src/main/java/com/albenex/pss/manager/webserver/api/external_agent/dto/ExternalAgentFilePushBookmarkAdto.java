/*
 * One bookmark to push, given by its offset, source and text label.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.export.BookmarkSource;

public class ExternalAgentFilePushBookmarkAdto
{
    public long offset;
    public BookmarkSource source;
    public String label;
}
