/*
 * Converts signal thresholds linearly between -100..-50 dBm and 0..100 percent, clamping inputs
 * outside those ranges to the nearest end.
 */
package com.albenex.pss.util;

public class ConversionUtil
{
	public static int signalThresholdDbmToPercent(int dbm)
	{
		if(dbm < -100)
			return 0;
		if(dbm > -50)
			return 100;
		return 2 * (dbm + 100);
	}

	public static int signalThresholdPercentToDbm(int percent)
	{
		if(percent < 0)
			return -100;
		if(percent > 100)
			return -50;
		return percent/2 - 100;
	}

}
