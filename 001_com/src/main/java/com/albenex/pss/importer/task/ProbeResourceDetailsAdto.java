/*
 * Captures the location and file type of one asset in public fields, so a probe task can carry
 * them to a local or grid worker. For a resource inside a zip, from() walks up the parents to the
 * nearest AssetZip and records that zip's path and filename.
 */
package com.albenex.pss.importer.task;

import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.importer.model.AssetZip;
import com.albenex.pss.manager.logic.PssFileType;

public class ProbeResourceDetailsAdto {
    public boolean inZip;
    public String zipPath;
    public String zipFilename;
    public String filename;
    public String path;
    public PssFileType fileType;

    public static ProbeResourceDetailsAdto from( AssetResource resource ) {
        ProbeResourceDetailsAdto details = new ProbeResourceDetailsAdto();
        details.inZip = resource.isInZipContainer();
        if( details.inZip ) {
            AssetResource parent = resource.getParent();
            // If no AssetZip ancestor exists, zipPath and zipFilename stay null even though inZip
            // is true.
            while( parent != null ) {
                if( parent instanceof AssetZip ) {
                    details.zipPath = ( (AssetZip)parent ).getPathToZipFile().toString();
                    details.zipFilename = parent.getFilename();
                    break;
                }
                parent = parent.getParent();
            }
        }
        details.filename = resource.getFilename();
        details.path = resource.getPath().toString();
        details.fileType = resource.getFileType();
        return details;
    }
}
