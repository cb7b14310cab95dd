/*
 * Holds the outcome of one storage check: whether the requested byte total fits in the bytes
 * available on a partition, and which file spaces were checked. fileSpaceNames turns those spaces
 * into a single text of lower-cased names for messages.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.Serial;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class StorageCheckReport implements Serializable {
    @Serial
    private static final long serialVersionUID = 9118045968856031360L;

    private boolean ok;
    private long requestedBytes;
    private long availableBytes;
    private File partition;
    private List<FileSpace> checkedSpaces;

    public StorageCheckReport(boolean ok, long requestedBytes, long availableBytes, File partition, List<FileSpace> checkedSpaces) {
        this.ok = ok;
        this.requestedBytes = requestedBytes;
        this.availableBytes = availableBytes;
        this.partition = partition;
        this.checkedSpaces = checkedSpaces;
    }

    public boolean isOk() {
        return ok;
    }

    public long getRequestedBytes() {
        return requestedBytes;
    }

    public long getAvailableBytes() {
        return availableBytes;
    }

    public File getPartition() {
        return partition;
    }

    public List<FileSpace> getFileSpaces() {
        return checkedSpaces;
    }

    /**
     * Names are lower-cased with Locale.ROOT and gathered in a HashSet, so names differing only in
     * case appear once and their order is not fixed; a null list throws.
     */
    public String fileSpaceNames() {
        Set<String> fsNames = new HashSet<>();
        for(FileSpace fs : checkedSpaces) {
            fsNames.add(fs.getName().toLowerCase(Locale.ROOT));
        }
        return StringUtil.join(fsNames, ", ", " & ");
    }
}
