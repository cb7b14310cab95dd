/*
 * Common reply body; IrisException formats its error and description into a message.
 */
package com.albenex.pss.manager.logic.iris.dto;

public class IrisResponse
{
    public boolean success;
    public String error;
    public String description;
}
