/*
 * Directory handle on a FileStoreController, holding a path relative to the file space root with
 * "" for the root. Child directories and files are built by joining names with exactly one slash.
 */
package com.albenex.pss.manager.logic.filestore;

public class FileStoreDir extends FileStoreNode {

    FileStoreDir(FileStoreController store, String name) {
        super(store, name);
    }

    public FileStoreDir subdir(String subdirName) {
        // For example, a directory "a" with subdirName "/b/" gives "a/b", and the root gives "b".
        return new FileStoreDir(store, nameWithSlash() + trimSeparators(subdirName));
    }

    public FileStoreFile file(String fileName) {
        return new FileStoreFile(store, nameWithSlash() + trimSeparators(fileName));
    }

    /**
     * Create an ExclusiveFileStoreDir with no lock holder (the caller asserts that the lock is held elsewhere).
     *
     * @return the ExclusiveFileStoreDir object.
     */
    public ExclusiveFileStoreDir lockedByLogicalDeduction() {
        return new ExclusiveFileStoreDir(store, name, null);
    }

    /**
     * Strips at most one leading and one trailing slash: "/" becomes "" and "//x//" becomes "/x/".
     * The original string is returned when there is nothing to strip.
     */
    protected static String trimSeparators(String str) {
        int start = 0;
        int end = str.length();
        if (str.startsWith("/")) {
            ++start;
        }
        if (str.endsWith("/") && end > start) {
            --end;
        }
        if (start == 0 && end == str.length()) {
            return str;
        } else {
            return str.substring(start, end);
        }
    }

    protected String nameWithSlash() {
        // The root stays empty, so paths built from it get no leading slash.
        if (name.length() == 0) {
            return "";
        } else if (name.endsWith("/")) {
            return name;
        } else {
            return name + "/";
        }
    }

    /**
     * Assumes the file's name starts with this directory's path, which is not checked; for
     * example, directory "a" and file "a/b/c" give "b/c".
     */
    public String getRelativePath(FileStoreFile file) {
        if (name.length() == 0 || name.endsWith("/")) {
            return file.name.substring(name.length());
        } else {
            //+1 to cope with missing trailing separator
            return file.name.substring(name.length() + 1);
        }
    }

    @Override
    public String toString() {
        return store + "/" + name + "/";
    }
}
