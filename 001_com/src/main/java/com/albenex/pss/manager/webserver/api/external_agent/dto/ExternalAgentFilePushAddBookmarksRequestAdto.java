/*
 * A push-upload request that attaches a list of bookmarks to a file.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.List;

public class ExternalAgentFilePushAddBookmarksRequestAdto extends ExternalAgentFilePushBaseRequestAdto
{
    public List<ExternalAgentFilePushBookmarkAdto> bookmarks;
}
