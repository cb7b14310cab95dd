/*
 * Marker interface for vault request types; it has no members.
 */
package com.albenex.pss.manager.logic.ccvault;

public interface CCVaultRequest
{
}
