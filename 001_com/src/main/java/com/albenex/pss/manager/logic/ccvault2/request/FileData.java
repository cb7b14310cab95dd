/*
 * Describes one uploaded file: name, MIME type, size, device, time span, locations, hash, media
 * details, origin and external identifiers.
 */
package com.albenex.pss.manager.logic.ccvault2.request;

import com.albenex.pss.manager.logic.ccvault.manifest.Hash;
import com.albenex.pss.manager.logic.evidence.dto.Device;
import com.albenex.pss.manager.logic.evidence.dto.ExternalSystemInfoAdto;
import com.albenex.pss.manager.logic.evidence.dto.MediaData;
import com.albenex.pss.manager.logic.evidence.dto.Origin;

import java.util.ArrayList;
import java.util.List;

public class FileData {
    
    public String name;

    public String mimeType;
    
    public long size;
    
    public Device device;
    
    /**
     * Start and end times are held as strings, so any conversion must happen before they are set.
     */
    public String startTime;
    
    public String endTime;
    
    public List<FileLocation> locations;
    
    public Hash hash;
    
    public MediaData mediaData;

    public Origin origin;
    
    public String externalId;

    public ExternalSystemInfoAdto externalSystemInfo;

    /**
     * Creates the list on first use, so locations stays null when none are added; entries keep the
     * order in which they were added.
     */
    public void addLocation(final FileLocation location) {
        if (this.locations == null) {
            this.locations = new ArrayList<>();
        }
        this.locations.add(location);
    }    
}
