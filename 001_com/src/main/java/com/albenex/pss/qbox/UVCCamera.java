/*
 * Plain data holder with three public fields and no behaviour.
 */
package com.albenex.pss.qbox;

public class UVCCamera {
	public String hw_rev;
	public Integer fw_ver;
	public Integer serial;
}
