/*
 * Pairs a file description with the destination its chunks go to.
 */
package com.albenex.pss.manager.logic.ccvault.upload;

public class UploadFile {
    
    public File file;

    public Destination destination;

}
