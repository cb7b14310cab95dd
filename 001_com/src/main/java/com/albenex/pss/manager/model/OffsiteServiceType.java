/*
 * Names the offsite service kinds a setting may select, NONE included.
 */
package com.albenex.pss.manager.model;

public enum OffsiteServiceType
{
    NONE, BOX, CRYPTSHARE, JUSTIZBOX, EVIDENCE_COM, AUROR;

}
