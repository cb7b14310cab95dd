/*
 * Login reply that adds a token to the common IrisResponse fields.
 */
package com.albenex.pss.manager.logic.iris.dto;

public class IrisLoginResponse extends IrisResponse
{
    public String token;
}
