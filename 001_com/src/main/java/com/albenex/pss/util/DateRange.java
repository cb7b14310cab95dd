/*
 * A Range of Dates whose comparisons go through DateUtil, with static checks for whether date
 * spans overlap, touch or are equal.
 */
package com.albenex.pss.util;

import java.io.Serializable;
import java.util.Date;

public class DateRange extends Range<Date> implements Serializable
{
	private static final long serialVersionUID = 6207522919468253641L;

	public DateRange(Date start, Date stop)
	{
		super(start, stop);
	}

	@Override
	protected int doCompare(Date value1, Date value2)
	{
		return DateUtil.compare(value1, value2);
	}

	public static boolean withinRange(Date value, Date start, Date stop)
	{
		// A single value is treated as a zero-length span from value to value.
		return rangesOverlapOrTouch(value, value, start, stop);
	}

	public static boolean rangesOverlapOrTouch(Date start1, Date stop1, Date start2, Date stop2)
	{
		// The test is inclusive: the spans overlap or touch when the first starts on or before the
		// second stops and stops on or after the second starts, e.g. days 1-5 and 5-9 touch at day
		// 5.
		return DateUtil.isOnOrBefore(start1, stop2) && DateUtil.isOnOrAfter(stop1, start2);
	}

	public static boolean rangesAreEqual(Date start1, Date stop1, Date start2, Date stop2)
	{
		return DateUtil.areEqual(start1, start2) && DateUtil.areEqual(stop1, stop2);
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == this)
			return true;
		if(!(obj instanceof DateRange))
			return false;
		DateRange range = (DateRange)obj;
		// Equality depends only on the start and stop dates.
		return rangesAreEqual(getStart(), getStop(), range.getStart(), range.getStop());
	}

}
