/*
 * Holds the number of media to be deleted before and after a deletion policy change.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeletionPolicyChangeCountAdto {
    public int previousCountOfMediaToBeDeleted;
    public int newCountOfMediaToBeDeleted;
}
