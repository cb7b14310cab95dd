/*
 * Holds one reusable ChargeLogRow and parses each row with the supplied previous-entry fetcher;
 * every call overwrites and returns that same instance, so a result is valid only until the next
 * call.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.ChargeEntry;

import java.util.Date;
import java.util.function.Function;

public class ChargeLogRowProcessor
{
	private ChargeLogRow					chargeLogRow	= new ChargeLogRow();
	private final Function<Date, ChargeEntry>	chargeEntryFetcher;

	public ChargeLogRowProcessor(Function<Date, ChargeEntry> chargeEntryFetcher)
	{
		this.chargeEntryFetcher = chargeEntryFetcher;
	}

	public ChargeLogRow processRow(String[] parts)
	{
		return chargeLogRow.process(parts, chargeEntryFetcher);
	}
}
