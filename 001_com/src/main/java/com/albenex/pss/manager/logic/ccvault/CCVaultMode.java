/*
 * Lists the vault modes. Evidence recordings is the only one.
 */
package com.albenex.pss.manager.logic.ccvault;

public enum CCVaultMode
{
  V2_EVIDENCE_RECORDINGS
}
