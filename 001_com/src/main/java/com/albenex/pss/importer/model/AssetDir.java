/*
 * Directory resource named after its last path segment with one trailing '/' removed, so "clips/"
 * becomes "clips".
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.logic.PssFileType;

import java.nio.file.Path;

public class AssetDir extends AssetResource {

    public AssetDir(AssetResource parent, Path path) {
        super(parent, path, path.getFileName().toString().replaceAll("/$", ""), PssFileType.UNKNOWN, true, null);
        setContainer(true);
    }

}
