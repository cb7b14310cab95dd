package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jetty.util.StringUtil;

/** Imports GPS fixes from a text CSV file with one fix per line.
 *
 *  Each line has 6 comma-separated fields: the first is the device time (millis since 1970), the third
 *  and fourth are the latitude and longitude of the fix. Lines that do not have 6 fields or cannot be
 *  parsed are skipped; blank lines are ignored. Fixes are stored in batches.*/

public class GpsFixFileProcessor extends ByteProcessingPipe.AbstractPipeLineProcessor
{
   private static final Log LOG = Log.makeLog();
   /**
    * Fixes are written once 100 are held, and any remainder at end of input.
    */
   private final static int BATCH_SIZE = 100;

   private Logic                 logic;
   private GeoFixEntry.GeoLocationSource source;
   private Device                device;
   private String                fileName;

   private Date startTime;
   private Date endTime;

   private List<GeoFixEntry> batchedFixes = new ArrayList<>(BATCH_SIZE);
   private int importedCount;
   private int skippedCount;

   public GpsFixFileProcessor(Logic logic, GeoFixEntry.GeoLocationSource source, Device device, String fileName)
   {
      this.logic       = logic;
      this.source      = source;
      this.device      = device;
      this.fileName    = fileName;
   }

   @Override
   protected void processLine(String line)
   {
      String[] bits = line.split(",");
      if (bits.length != 6) {
         // Blank lines are ignored; other malformed lines count as skipped.
         if (StringUtil.isNotBlank(line)) {
            skippedCount++;
         }
      }
      else {
         try {
            Date deviceTime = new Date(Long.parseLong(bits[0]));
            double lat = Double.parseDouble(bits[2]);
            double lng = Double.parseDouble(bits[3]);

            GeoFixEntry entry = new GeoFixEntry(source, device, null, deviceTime, new GeoFix(lat, lng));
            batchedFixes.add(entry);

            // Tracks the earliest and latest device time in the current batch, the range passed to
            // mergeEntries.
            if (startTime == null || deviceTime.getTime() < startTime.getTime()) {
               startTime = deviceTime;
            }
            if (endTime == null || deviceTime.getTime() > endTime.getTime()) {
               endTime = deviceTime;
            }

            if (batchedFixes.size() >= BATCH_SIZE) {
               flush();
            }
         }
         catch (Throwable t) {
            skippedCount++;
         }
      }
   }

   @Override
   public void endOfChunks() throws IOException
   {
      super.endOfChunks();
      flush();
      LOG.info("%s: Imported %s, skipped %s", fileName, importedCount, skippedCount);
   }

   @Override
   protected String getFileDescription()
   {
      return "gps fix file " + fileName + " from " + device;
   }

   private void flush()
   {
      // Without logic nothing is stored and fixes accumulate until the end.
      if (logic != null && !batchedFixes.isEmpty()) {
         try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.geoFixEntries.mergeEntries(device, startTime, endTime, batchedFixes);
            ctxt.commit();

            // The next batch's range starts 1 ms after this one's end; for an end of 5000 ms the
            // next start is 5001 ms.
            startTime = DateUtil.plusMillis(endTime, 1);
            endTime = null;
            importedCount += batchedFixes.size();

            batchedFixes.clear();
         }
      }
   }
}
