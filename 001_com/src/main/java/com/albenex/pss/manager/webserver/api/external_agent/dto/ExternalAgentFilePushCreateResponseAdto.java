package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.device.PushUploadAssetStatus;
import com.albenex.pss.manager.logic.device.PushUploadDeviceAuxFile;
import com.albenex.pss.manager.logic.device.PushUploadFile;
import com.albenex.pss.manager.logic.device.PushUploadMultiFileVideoFile;
import com.albenex.pss.manager.logic.device.PushUploadState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds the reply to a push-upload create request from a PushUploadFile. The state is always
 * copied, and the upload's subtype decides what else is filled in. A multi-file video upload fills
 * assets with a done flag for each asset key. An auxiliary file upload fills elements with one
 * chunk entry for each value in its upload map. Any other type leaves both fields null.
 */
public class ExternalAgentFilePushCreateResponseAdto
{
    public PushUploadState state;
    public List<ExternalAgentFilePushChunkUploadAdto> elements; // Set for auxiliary file uploads
    public Map<String, ExternalAgentFilePushAssetAdto> assets;   // Set for multi-file video uploads

    public ExternalAgentFilePushCreateResponseAdto(PushUploadFile upload)
    {
        this.state = upload.getState();
        if (upload instanceof PushUploadMultiFileVideoFile)
        {
            // A new map is built so the reply holds its own done flags rather than the upload's
            // status objects.
            assets = new HashMap<>();
            PushUploadMultiFileVideoFile multifileUpload = (PushUploadMultiFileVideoFile)upload;
            Map<String, PushUploadAssetStatus> existingAssets = multifileUpload.getAssets();
            for (Map.Entry<String, PushUploadAssetStatus> entry : existingAssets.entrySet())
                assets.put(entry.getKey(), new ExternalAgentFilePushAssetAdto(entry.getValue().done));
        }
        else if (upload instanceof PushUploadDeviceAuxFile)
        {
            // The list follows the iteration order of the upload map's values.
            elements = upload.getUploads().values().stream()
                .map(ExternalAgentFilePushChunkUploadAdto::new)
                .collect(Collectors.toList());
        }
    }
}
