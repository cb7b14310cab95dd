/*
 * Public fields reporting a battery's charge percentage, its charging and full flags, and its
 * power source.
 */
package com.albenex.pss.manager.logic.ccvault.request;

public class Battery {

    public long chargePercent;
    public boolean charging;
    public boolean full;
    public String powerSource;
}
