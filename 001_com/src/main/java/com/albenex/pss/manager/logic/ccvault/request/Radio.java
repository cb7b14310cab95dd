/*
 * Holds the attached radio's identifier as a single string.
 */
package com.albenex.pss.manager.logic.ccvault.request;

public class Radio {

    public String id;
}
