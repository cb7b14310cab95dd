/*
 * Groups the metadata sent with a push-upload create request: tags, digests keyed by name,
 * bookmarks and snapshots.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.DigestAdto;

import java.util.List;
import java.util.Map;

public class ExternalAgentFilePushMetadataAdto
{
    public Map<String, String> tags;
    public Map<String, DigestAdto> digests;
    public List<ExternalAgentFilePushBookmarkAdto> bookmarks;
    public List<ExternalAgentFilePushSnapshotAdto> snapshots;
}
