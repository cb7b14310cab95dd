/*
 * Turns the lines of a charge log into ChargeEntry records for one device and merges them into the
 * database in batches. Each line with the ppd prefix is split as CSV and parsed by the row
 * processor. It then gets trip and shutdown bookkeeping carried over from the previous entry and
 * is queued. A full batch is merged before the next entry is added, and the rest is merged at end
 * of chunks. The previous entry and the last manual-shutdown entry are read from the read-only
 * context on the first row, then kept in memory.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.opencsv.CSVParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class ChargeLogProcessor extends ByteProcessingPipe.AbstractPipeLineProcessor
{
	private static final Log		LOG							= Log.makeLog();

	/**
	 * Index 7 is the last column ChargeLogRow reads unconditionally, so a row needs at least eight
	 * columns.
	 */
	private static int				MINIMUM_ALLOWED_INDEX		= 7;
	final static String				ROW_TYPE_PPD				= "ppd";
	final static String				ROW_TYPE_PPD2				= "ppd2";

	private final static int		BATCH_SIZE					= 100;

	/**
	 * Either helper may be null, in which case no database reads or writes happen through it.
	 */
	private final ContextHelper		contextHelper, readOnlyContextHelper;

	private final Device			device;
	private final String			filename;

	private final CSVParser			parser						= new CSVParser();

	/**
	 * Sorted by log timestamp so merges go in time order; two entries with equal timestamps count
	 * as one element, and only the first added is kept.
	 */
	private Set<ChargeEntry>		batch						= new TreeSet<>((e1, e2) -> DateUtil.compare(e1.getLogTimestamp(),
			e2.getLogTimestamp()));

	private ChargeLogRowProcessor	chargeLogRowProcessor;
	private ChargeEntry				lastEntry;
	private ChargeEntry				lastManualShutdownEntry;

	public ChargeLogProcessor(Logic logic, Device device, String filename)
	{
		if (logic != null)
		{
			this.contextHelper = logic::getContext;
			this.readOnlyContextHelper = logic::getReadOnlyContext;
		}
		else
			this.contextHelper = this.readOnlyContextHelper = null;
		this.device = device;
		this.filename = filename;
		// The row processor calls back into getLastEntry, so legacy rows are compared against the
		// same cached previous entry that processLine replaces after every row.
		this.chargeLogRowProcessor = new ChargeLogRowProcessor(this::getLastEntry);
	}

	public ChargeLogProcessor(ContextHelper contextHelper, ContextHelper readOnlyContextHelper, Device device, String filename)
	{
		this.contextHelper = contextHelper;
		this.readOnlyContextHelper = readOnlyContextHelper;
		this.device = device;
		this.filename = filename;
		this.chargeLogRowProcessor = new ChargeLogRowProcessor(this::getLastEntry);
	}

	@Override
	protected void processLine(String line)
	{
		try
		{
			// Only rows starting with "ppd" or "ppd2" are handled.
			if (!line.startsWith(ROW_TYPE_PPD) && !line.startsWith(ROW_TYPE_PPD2))
				return;

			String[] parts = parser.parseLine(line);
			if (parts.length <= MINIMUM_ALLOWED_INDEX)
			{
				LOG.info("Unexpected charge log column count. Expected at least " + (MINIMUM_ALLOWED_INDEX + 1) + " but found "
						+ parts.length);
				return;
			}

			// Returns the shared row instance, which stays valid only until the next call.
			ChargeLogRow row = chargeLogRowProcessor.processRow(parts);
			if (row == null) // The row is older than the last known entry.
			{
				return;
			}

			// On the first accepted row the previous entry is looked up once by timestamp; a
			// positive shutdown time on it means a manual-shutdown anchor is also loaded.
			if (lastEntry == null)
			{
				lastEntry = getLastEntry(row.logTimestamp);
				if (lastEntry != null && lastEntry.getTimeShutdown() > 0)
					lastManualShutdownEntry = getLastManualShutdown(row.logTimestamp);
			}

			final ChargeEntry ce = new ChargeEntry(
					row.rowType,
					device,
					row.logTimestamp,
					row.dataTimestamp,
					row.systemState,
					row.powerState,
					row.chargerState,
					row.battery,
					row.temperature,
					row.uptime,
					row.timeSinceAndStillFullyCharged,
					row.tripTimeFromFullCharge,
					row.timeRecording,
					row.timeSuspended,
					row.shutdownReason,
					0);

			// A non-negative trip time in the row means the device restarted its trip counter, so
			// any carried anchor is dropped.
			if (lastManualShutdownEntry != null && row.tripTimeFromFullCharge > -1)
				lastManualShutdownEntry = null;

			if (lastManualShutdownEntry != null)
				trackTripShutdowns(ce);
			// A button or idle shutdown with a known trip time becomes the anchor that later rows
			// add their counters to; a battery shutdown, a done charger state or a fresh trip time
			// ends it.
			if ("button".equals(ce.getShutdownReason()) || "idle".equals(ce.getShutdownReason()))
			{
				if (ce.getTripTime() > -1)
					lastManualShutdownEntry = ce;
			}
			else if (lastManualShutdownEntry != null
					&& ("battery".equals(ce.getShutdownReason()) || "idle".equals(ce.getShutdownReason()) || "done".equals(
							ce.getChargerState()) || row.tripTimeFromFullCharge > -1))
			{
				lastManualShutdownEntry = null;
			}

			// The batch is flushed once it already holds 100 entries, so each merge carries at
			// most 100 and the entry just built opens the next batch.
			if (batch.size() >= BATCH_SIZE)
				completeBatch();
			addBatch(ce);

			lastEntry = ce;
		}
		catch (Throwable e)
		{
			// Any failure only skips this line; the following lines are still processed.
			LOG.error(e, "Error parsing charge log (" + filename + ") : " + line);
		}
	}

	/**
	 * Needs lastEntry and lastManualShutdownEntry set. Example with trip time -1: a last entry 60
	 * s earlier with reason "button", shutdown time 30 and trip time 500 gives shutdown time 90
	 * and trip time 560; recording and suspended time then add the anchor's totals.
	 */
	void trackTripShutdowns(ChargeEntry ce)
	{
		long tripTime = 0;
		final long secondsSinceLastEntry = (ce.getLogTimestamp().getTime() - lastEntry.getLogTimestamp().getTime()) / 1000;
		ce.setTimeShutdown(lastEntry.getTimeShutdown());

		if (ce.getTripTime() == -1)
		{
			if (!"-".equals(lastEntry.getShutdownReason()))
				ce.setTimeShutdown(secondsSinceLastEntry + lastEntry.getTimeShutdown());

			if (lastEntry.getTripTime() >= 0)
				tripTime = lastEntry.getTripTime();

			tripTime += secondsSinceLastEntry;
		}
		else
			tripTime = ce.getTripTime() + lastManualShutdownEntry.getTripTime();

		ce.setTripTime(tripTime);
		ce.setTimeRecording(ce.getTimeRecording() + lastManualShutdownEntry.getTimeRecording());
		ce.setTimeSuspended(ce.getTimeSuspended() + lastManualShutdownEntry.getTimeSuspended());
	}

	void addBatch(ChargeEntry entry)
	{
		batch.add(entry);
	}

	private void completeBatch()
	{
		// Without a context helper nothing is merged and the batch is kept.
		if (contextHelper != null)
		{
			try (var ctxt = contextHelper.getContext())
			{
				final int count = ctxt.db.chargeEntries.mergeEntries(new ArrayList<>(batch));
				if (count > 0)
					LOG.info("Inserted %s charge log entries from metadata", count);
				ctxt.commit();
			}
			// Reached only when the merge and commit return without throwing.
			batch.clear();
		}
	}

	@Override
	public void endOfChunks() throws IOException
	{
		super.endOfChunks();
		try
		{
			// Errors from the last merge are logged, not thrown, so ending this stage still
			// completes.
			completeBatch();
		}
		catch (Throwable e)
		{
			LOG.error(e, "Unable to process final batch");
		}
	}

	@Override
	protected String getFileDescription()
	{
		return "charge log " + filename + " from " + device;
	}

	/**
	 * Returns the cached entry when present, otherwise queries the read-only context for the entry
	 * before the timestamp and caches it; a null result means the query runs again on the next
	 * call.
	 */
	ChargeEntry getLastEntry(Date timestamp)
	{
		if (lastEntry != null)
			return lastEntry;

		if (readOnlyContextHelper != null)
		{
			try (var ctxt = readOnlyContextHelper.getContext())
			{
				lastEntry = ctxt.db.chargeEntries.entryBeforeDate(device, timestamp, false);
			}
		}

		return lastEntry;
	}

	ChargeEntry getLastManualShutdown(Date timestamp)
	{
		if (lastManualShutdownEntry != null)
			return lastManualShutdownEntry;

		if (readOnlyContextHelper != null)
		{
			try (var ctxt = readOnlyContextHelper.getContext())
			{
				lastManualShutdownEntry = ctxt.db.chargeEntries.entryBeforeDate(device, timestamp, true);
			}
		}

		return lastManualShutdownEntry;
	}

	public interface ContextHelper
	{
		PssHibernateThreadContext getContext();
	}
}
