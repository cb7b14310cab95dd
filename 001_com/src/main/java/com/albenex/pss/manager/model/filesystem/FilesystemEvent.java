/*
 * Sends footage storage usage to clients as a service event. bytesUpdated copies the used and
 * allocated byte counts from the FOOTAGE entry of a per-category map. canReplace lets any newer
 * FilesystemEvent take the place of one already queued.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.clientserver.ServiceEvent;
import com.albenex.pss.manager.logic.filestore.FileStorageBytes;

import java.util.Map;

public class FilesystemEvent implements ServiceEvent {

    private static final long serialVersionUID = 5426395576922656435L;

    public static enum FilesystemEventType { BYTES_UPDATED } ;

    public final FilesystemEventType type;
    public long usedBytes;
    public long allocatedBytes;

    private FilesystemEvent( FilesystemEventType type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return "FilesystemEvent/" + type;
    }

    @Override
    public boolean canReplace(ServiceEvent existingEvent) {
        if ( existingEvent instanceof FilesystemEvent ) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public int minimumSpacingMillis() {
        // Store lots of bytes info updated events, but only send relatively few
        return 5000;
    }

    /**
     * Only the FOOTAGE entry is read. If it is absent, both counts stay 0 rather than being left
     * unset.
     */
    public static FilesystemEvent bytesUpdated( Map<Filesystem.FileSpaceCategory, FileStorageBytes> storageUsed ) {
        FilesystemEvent event = new FilesystemEvent(FilesystemEventType.BYTES_UPDATED);
        FileStorageBytes bytes = storageUsed.get( Filesystem.FileSpaceCategory.FOOTAGE ) ;
        if ( bytes != null ) {
            event.usedBytes = bytes.usedBytes;
            event.allocatedBytes = bytes.maxBytes;
        }
        return event;
    }

    /**
     * Boxes the primitive field, so this never returns null; 0 can mean either no usage or no
     * FOOTAGE data.
     */
    public Long getUsedBytes() {
        return usedBytes ;
    }
    
    public Long getAllocatedBytes() {
        return allocatedBytes ;
    }
}
