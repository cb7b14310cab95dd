/*
 * Collects GPS fixes, keeps those whose pairing with the previous fix passes the optional filter,
 * and stores them for one device in batches. handleGeoFix flushes through completeBatch once the
 * batch reaches batchSize, and a partial batch is stored only when completeBatch is called
 * directly. completeBatch drops out-of-order entries, thins fixes closer together than the minimum
 * gap and merges the rest into the database, carrying its time state into the next batch.
 */
package com.albenex.pss.manager.logic.device.gps;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.download.GpsFilter;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GpsFixProcessor
{
   private static final Log LOG = Log.makeLog();
   private final Logic logic;
   private final GeoFixEntry.GeoLocationSource source;
   private final Device device;
   private final GpsFilter gpsFilter;
   private PssUserOrGroup operator;
   private int batchSize = 100;
   private boolean detailedLogging;
   private int minTimeBetweenSampleMs = 1000;
   private Date previousBatchEndTime;
   private int totalFixes = 0;
   private int ignoredFixes = 0;
   private int acceptedFixes = 0;
   /**
    * Fixes earlier than this are thinned out; it is set to each kept fix's time plus
    * minTimeBetweenSampleMs and carries across batches.
    */
   private Date earliestAllowedDate;
   private Date previousEntryDate; // To ensure entries are in order.
   private GeoFixEntry lastFixEntry; // The last unfiltered fix entry to use as reference for the filter.
   private boolean isLastFixEntryAdded; // If true the lastFixEntry was already added to the batch, so doesn't need adding again.
   private final List<GeoFixEntry> batchedFixes = new ArrayList<>();

   public GpsFixProcessor(Logic logic, GeoFixEntry.GeoLocationSource source, Device device, GpsFilter gpsFilter)
   {
      this.logic = logic;
      this.source = source;
      this.device = device;
      this.gpsFilter = gpsFilter;
   }

   public int getTotalFixes()
   {
      return totalFixes;
   }

   public int getIgnoredFixes()
   {
      return ignoredFixes;
   }

   public int getAcceptedFixes()
   {
      return acceptedFixes;
   }

   public void handleGeoFix(GpsDataProvider gpsDataProvider)
   {
      GeoFixEntry entry = new GeoFixEntry(source, device, operator, gpsDataProvider.getTimestamp(), gpsDataProvider.getFix());
      // A fix is batched only together with its predecessor: with no filter, or when the filter
      // keeps the pair, both go in. E.g. unfiltered fixes A, B, C: A is only remembered, B adds A
      // and B, C adds just C.
      if(lastFixEntry != null && (gpsFilter == null || gpsFilter.keepPoint(lastFixEntry.getTimeStamp(), entry.getTimeStamp())))
      {
         if(!isLastFixEntryAdded)
         {
            batchedFixes.add(lastFixEntry);
         }
         batchedFixes.add(entry);
         lastFixEntry = entry;
         isLastFixEntryAdded = true;
      }
      else
      {
         // Either this is the first fix or the pair was rejected, so the new fix only becomes the
         // reference; an earlier fix that is already batched stays.
         lastFixEntry = entry;
         isLastFixEntryAdded = false;
      }
      if(detailedLogging)
      {
         Double lat = (entry.getFix() == null ? null : entry.getFix().getLat()), lng = (entry.getFix() == null ? null : entry.getFix().getLng());
         LOG.info("Fix: %s,\t%s,\t%s,\t%s,\t%s,\t%s", entry.getTimeStamp(), lat, lng, gpsDataProvider.getSatelliteCount(), gpsDataProvider.getHdop(), gpsDataProvider.getGpsQualityIndicator());
      }
      if(batchedFixes.size() >= batchSize)
      {
         completeBatch();
      }
   }

   public void completeBatch()
   {
      // Counted before any drops, so out-of-order entries appear in the total but in neither the
      // ignored nor the accepted count.
      totalFixes += batchedFixes.size();
      batchedFixes.removeIf(f ->
      {
         // Each entry must be strictly later than the last kept one, even across batches; an equal
         // timestamp counts as out of order.
         if(previousEntryDate != null && DateUtil.isOnOrBefore(f.getTimeStamp(), previousEntryDate))
         {
            LOG.warn("Removing out-of-order GPS entry (%s < %s)", f.getTimeStamp(), previousEntryDate);
            return true;
         }
         previousEntryDate = f.getTimeStamp();
         return false;
      });
      if(!batchedFixes.isEmpty())
      {
         batchedFixes.sort((f1, f2) -> f1.getTimeStamp().compareTo(f2.getTimeStamp()));
         // The stored range starts just after the previous batch's end; if no start can be derived
         // from it, the batch starts at its earliest fix.
         Date startTime = DateUtil.plusMillis(previousBatchEndTime, 1);
         if(startTime == null)
         {
            startTime = batchedFixes.get(0).getTimeStamp();
         }
         Date endTime = batchedFixes.get(batchedFixes.size() - 1).getTimeStamp();
         GeoFixEntry lastFix = batchedFixes.get(batchedFixes.size() - 1);
         // A fix earlier than the allowed date is dropped unless it is the batch's last entry.
         // E.g. with 1000 ms and fixes at 0, 400, 1200 and 1500 ms (last): 0 is kept, 400 dropped,
         // 1200 kept, and 1500 kept as last.
         batchedFixes.removeIf(f ->
         {
            if(f != lastFix && earliestAllowedDate != null && DateUtil.isBefore(f.getTimeStamp(), earliestAllowedDate))
            {
               ignoredFixes++;
               return true;
            }
            earliestAllowedDate = DateUtil.plusMillis(f.getTimeStamp(), minTimeBetweenSampleMs);
            return false;
         });
         acceptedFixes += batchedFixes.size();
         // Without a Logic nothing is stored, but the counters and time state still advance.
         if(logic != null)
         {
            try (PssHibernateThreadContext ctxt = logic.getContext())
            {
               ctxt.db.geoFixEntries.mergeEntries(device, startTime, endTime, batchedFixes);
               ctxt.commit();
            }
         }
         batchedFixes.clear();
         previousBatchEndTime = endTime;
      }
   }

   public void setDetailedLogging(boolean logging)
   {
      this.detailedLogging = logging;
   }

   /**
    * Checked with >= after each fix, and one call can add two entries, so a batch can exceed this
    * by one.
    */
   public void setBatchSize(int batchSize)
   {
      this.batchSize = batchSize;
   }

   public void setMinTimeBetweenSamplesMs(int minTimeBetweenSampleMs)
   {
      this.minTimeBetweenSampleMs = minTimeBetweenSampleMs;
   }

   public void setOperator(PssUserOrGroup operator)
   {
      this.operator = operator;
   }

   public static GpsFixProcessor create(Logic logic, Device device, Date start, Date end, int minTimeBetweenSamples)
   {
      TimeRangeFilter filter;
      if(start != null && end != null)
      {
         filter = new TimeRangeFilter();
         filter.addEntry(start, end);
      }
      else
      {
         filter = null;
      }
      GpsFixProcessor processor = new GpsFixProcessor(logic, GeoFixEntry.GeoLocationSource.EMBEDDED, device, filter);
      processor.setMinTimeBetweenSamplesMs(minTimeBetweenSamples);
      return processor;
   }
}
