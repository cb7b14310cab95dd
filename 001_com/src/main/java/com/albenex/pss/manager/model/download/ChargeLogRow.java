/*
 * Parses one split charge-log row into its public fields, converting second-based timestamps to
 * Date. Rows with 14 or more columns carry every counter directly. Shorter legacy rows derive
 * uptime, full-charge time, trip time and recording and suspended time from the previous entry the
 * fetcher returns. process returns this object, or null when a legacy row is older than that
 * previous entry.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.VB300TemperatureUtil;

import java.util.Date;
import java.util.function.Function;

public class ChargeLogRow
{
	public String			rowType;
	public Date				logTimestamp;
	public Date				dataTimestamp;
	public String			systemState;
	public String			powerState;
	public String			chargerState;
	public int				battery;
	public int				tempMv;
	public double			temperature;
	long					uptime;
	long					timeSinceAndStillFullyCharged;
	long					tripTimeFromFullCharge;
	long					timeRecording;
	long					timeSuspended;
	String					shutdownReason;

	public ChargeLogRow process(String[] parts, Function<Date, ChargeEntry> chargeEntryFetcher)
	{
		rowType = parts[0];
		// Timestamps are seconds since the epoch; multiplying by 1000 gives the milliseconds Date
		// expects, so 1000 becomes 1000000.
		logTimestamp = new Date(Long.parseLong(parts[1]) * 1000);
		dataTimestamp = new Date(Long.parseLong(parts[2]) * 1000);
		systemState = parts[3];
		powerState = parts[4];
		chargerState = parts[5];
		battery = Integer.parseInt(parts[6]);
		tempMv = Integer.parseInt(parts[7]);

		// The newer format has 14 or 15 columns; only the 15th carries a shutdown reason.
		if (parts.length >= 14)
		{
			temperature = Double.parseDouble(parts[8]);
			uptime = Long.parseLong(parts[9]);
			timeSinceAndStillFullyCharged = Long.parseLong(parts[10]);
			tripTimeFromFullCharge = Long.parseLong(parts[11]);
			timeSuspended = Long.parseLong(parts[12]);
			timeRecording = Long.parseLong(parts[13]);
			shutdownReason = parts.length > 14 ? parts[14] : "-";
		}
		else
		{
			// Legacy code
			// p1 = ppd
			// p2 = Log timestamp
			// p3 = Data timestamp
			// p4 = system state
			// p5 = power state
			// p6 = charger state
			// p7 = battery
			// p8 = temp millivolt
			boolean startup = systemState.contains("startup");

			temperature = VB300TemperatureUtil.voltageToTemp(tempMv);

			// Only the legacy path asks for the previous entry.
			final ChargeEntry prevEntry = chargeEntryFetcher.apply(logTimestamp);
			if (prevEntry != null && DateUtil.isBefore(logTimestamp, prevEntry.getLogTimestamp()))
				return null;

			// Uptime restarts at 0 on a startup row or when there is no previous entry; otherwise
			// it grows by the seconds since the previous log time.
			if (!startup && prevEntry != null)
				uptime = prevEntry.getUptime() + DateUtil.secondsElapsed(prevEntry.getLogTimestamp(), logTimestamp);
			else
				uptime = 0;

			shutdownReason = "-";

			boolean battery = "battery".equals(powerState);
			boolean done = "done".equals(chargerState);
			boolean recording = systemState.contains("recording");

			boolean reboot = false;
			// With no previous entry or zero uptime the counters restart, since there is nothing
			// to carry forward.
			if (prevEntry == null || uptime == 0 || uptime < prevEntry.getUptime())
				reboot = true;

			if (battery)
			{
				timeSinceAndStillFullyCharged = -1;

				if (reboot)
				{
					tripTimeFromFullCharge = -1;
					timeRecording = 0;
					timeSuspended = 0;
				}
				else
				{
					long increment = DateUtil.secondsElapsed(prevEntry.getLogTimestamp(), logTimestamp);

					// A charged previous entry starts a new trip at 0 on battery. Otherwise a trip
					// time of -1 stays -1, and e.g. previous trip 300, recording 100 and 60 s
					// elapsed while recording give trip 360 and recording 160.
					if (prevEntry.isCharged())
					{
						tripTimeFromFullCharge = 0;
						timeRecording = 0;
						timeSuspended = 0;
					}
					else
					{
						tripTimeFromFullCharge = prevEntry.getTripTime();
						if (tripTimeFromFullCharge >= 0)
							tripTimeFromFullCharge += increment;

						timeRecording = prevEntry.getTimeRecording();
						timeSuspended = prevEntry.getTimeSuspended();

						if (recording)
							timeRecording += increment;
						else
							timeSuspended += increment;
					}
				}
			}
			else
			{
				if (reboot)
				{
					if (done)
						timeSinceAndStillFullyCharged = 0;
					else
						timeSinceAndStillFullyCharged = -1;

					tripTimeFromFullCharge = -1;

					timeRecording = 0;
					timeSuspended = 0;
				}
				else
				{
					long increment = DateUtil.secondsElapsed(prevEntry.getLogTimestamp(), logTimestamp);

					// While the charger reports done, time since full charge grows by the elapsed
					// seconds, starting from that increment when the previous value was -1, and
					// trip time is -1 so the add below skips it.
					if (done)
					{
						timeSinceAndStillFullyCharged = prevEntry.getTimeSinceFullyCharged();
						if (timeSinceAndStillFullyCharged == -1)
							timeSinceAndStillFullyCharged = increment;
						else
							timeSinceAndStillFullyCharged += increment;

						tripTimeFromFullCharge = -1;
					}
					else
					{
						timeSinceAndStillFullyCharged = -1;

						// Charging that is not yet done carries the previous trip time, which is
						// then advanced as on battery.
						tripTimeFromFullCharge = prevEntry.getTripTime();
					}

					if (tripTimeFromFullCharge >= 0)
						tripTimeFromFullCharge += increment;

					timeRecording = prevEntry.getTimeRecording();
					timeSuspended = prevEntry.getTimeSuspended();

					if (recording)
						timeRecording += increment;
					else
						timeSuspended += increment;
				}
			}

		}

		return this;
	}
}
