/*
 * Holds nominal Ethernet link rates in bits per second as constants.
 */
package com.albenex.pss.util;

public class EthernetUtil {
    public static final long GIGABIT_ETHERNET_BITS_PER_SECOND = 1_000_000_000L;
    public static final long FAST_ETHERNET_BITS_PER_SECOND = 100_000_000L;

}
