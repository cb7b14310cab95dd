/*
 * Response holding only the identifier assigned to a file.
 */
package com.albenex.pss.manager.model.evidence;

public class FileResponseAdto {
    public String id;
}
