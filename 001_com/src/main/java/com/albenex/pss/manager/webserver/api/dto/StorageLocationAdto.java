/*
 * Holds a single storage location string as a public field.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class StorageLocationAdto {
    public String location;
}
