package com.albenex.pss.manager.logic.filestore;

/**
 * A file or directory in a file space, named by its path from the root of the file space.
 */
public abstract class FileStoreNode {

    protected final FileStoreController store;
    protected final String name;

    FileStoreNode(FileStoreController store, String name) {
        this.store = store;
        this.name = name;
    }

    public long getFileSpaceId() {
        return store.getFileSpaceId();
    }

    public String getPathRelativeToFileStoreRoot() {
        return name;
    }

    /**
     * The last component of the path.
     */
    public String getFileName() {
        String n = FileStoreDir.trimSeparators(name);
        // With no slash, lastIndexOf gives -1 and the whole trimmed name is returned.
        return n.substring(n.lastIndexOf('/') + 1);
    }

    public FileStoreFileRef toRef() {
        // A ref keeps only the file space id and the path.
        return new FileStoreFileRef(store.getFileSpaceId(), name);
    }

    /**
     * Space that a file of this size takes in this node's file space.
     */
    public long getSpaceConsumedByFile(long fileSize) {
        return store.getSpaceConsumed(fileSize);
    }

    /**
     * The path of the directory holding path, or null if it is at the root.
     */
    public static String parentPath(String path) {
        String p = FileStoreDir.trimSeparators(path);
        int i = p.lastIndexOf('/');
        // For example, "a/b/c" gives "a/b" and "c" gives null.
        return i < 0 ? null : p.substring(0, i);
    }

    /**
     * Throws if the file space of this node can't be used now.
     */
    public void checkFileSpaceAvailable() throws FileStoreUnavailableException {
        store.checkAvailable();
    }

    @Override
    public String toString() {
        return store + "/" + name;
    }
}
