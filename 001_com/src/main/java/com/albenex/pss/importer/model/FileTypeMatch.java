/*
 * Pairs one file filter entry with its include and exclude path matchers, so a caller can test a
 * path against that entry and print which filter it came from.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.importer.profile.FileFilterAdto;
import com.albenex.pss.util.StringUtil;

import java.nio.file.PathMatcher;

public class FileTypeMatch {

    public FileFilterAdto fileFilter;
    public PathMatcher matcher;
    public PathMatcher excludeMatcher;

    public FileTypeMatch(FileFilterAdto fileFilter, PathMatcher matcher, PathMatcher excludeMatcher) {
        this.fileFilter = fileFilter;
        this.matcher = matcher;
        this.excludeMatcher = excludeMatcher;
    }

    @Override
    public String toString() {
        // Requires fileFilter to be non-null. The exclude part is printed only when non-empty:
        // pattern *.mp4 with exclude *.tmp gives "(type) : *.mp4 : *.tmp ".
        if (StringUtil.isEmpty(fileFilter.excludePattern)) {
            return String.format("(%s) : %s ", fileFilter.type, fileFilter.pattern);
        }
        return String.format("(%s) : %s : %s ", fileFilter.type, fileFilter.pattern, fileFilter.excludePattern);
    }
}
