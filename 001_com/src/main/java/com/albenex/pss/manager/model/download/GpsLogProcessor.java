/*
 * processLine routes each line by its prefix. Plain lines go to nmeaProcessor, which calls back
 * handleNmeaLine with each parsed sentence, and the valid ones are passed to
 * fixProcessor.handleGeoFix. fixProcessor holds the current operator, the batch settings and the
 * fix counts, so the setters here and the operator lines only adjust it. endOfChunks flushes the
 * NMEA parser, completes the final batch and logs the totals.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.NMEAParsedLine;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

/** Processes a GPS log text file line by line: NMEA sentences are passed to the NMEA
 * parser, 'GGA_SYSTEM_TIME' lines give the system time of the following entry and
 * 'OPERATOR' lines carry the operator as JSON. */

public class GpsLogProcessor extends ByteProcessingPipe.AbstractPipeLineProcessor
{
   private static final Log LOG = Log.makeLog();
   private static final String GGA_SYSTEM_TIME_PREFIX = "GGA_SYSTEM_TIME";
   private static final String OPERATOR_PREFIX        = "OPERATOR";
   /**
    * processLine accepts a system time only if it is strictly greater than this value; equal or
    * smaller times are dropped without a log message.
    */
   private static final Long   MIN_GGA_SYSTEM_TIME    = 1477612800000l; /* epoch Oct 2016 */

   private Logic          logic;
   private Gson           gson;
   private Device         device;
   private String         fileName;

   /**
    * Created only when acceptRawNmea is true; setDetailedLogging and endOfChunks check it for
    * null.
    */
   private NmeaStreamProcessor nmeaProcessor;
   private GpsFixProcessor     fixProcessor;

   public GpsLogProcessor(Logic                 logic,
                          GeoFixEntry.GeoLocationSource locationSource,
                          Device                device,
                          String                fileName,
                          boolean               acceptRawNmea,
                          GpsFilter             gpsFilter)
   {
      if (acceptRawNmea) {
         nmeaProcessor = new NmeaStreamProcessor(this::handleNmeaLine);
      }

      this.logic    = logic;
      this.device   = device;
      this.fileName = fileName;

      gson          = new Gson();
      fixProcessor = new GpsFixProcessor(logic, locationSource, device, gpsFilter);
   }

   /**
    * Applies to fixProcessor and, when present, to nmeaProcessor, and returns this so it can be
    * chained after the constructor.
    */
   public GpsLogProcessor setDetailedLogging(boolean logging)
   {
      fixProcessor.setDetailedLogging(logging);
      if (nmeaProcessor != null) {
         nmeaProcessor.setDetailedLogging(logging);
      }
      return this;
   }

   public void setBatchSize(int batchSize)
   {
      fixProcessor.setBatchSize(batchSize);
   }

   public void setMinTimeBetweenSamplesMs(int minTimeBetweenSampleMs)
   {
      fixProcessor.setMinTimeBetweenSamplesMs(minTimeBetweenSampleMs);
   }

   /**
    * Target of the JSON on an OPERATOR line; Gson fills the fields by name, and only name is used,
    * to look up the user.
    */
   static public class GpsOperator
   {
      public String name;
      public String displayName;
      public boolean builtIn;
   }

   @Override
   public void processLine(String line)
   {
      // Any exception while handling a line, such as a non-numeric system time, is logged with the
      // line and swallowed, so one bad line does not stop the rest of the file.
      try {
         // A GGA_SYSTEM_TIME entry is not passed to the nmeaParser; its time is remembered
         // for the following entry.
         if (line.startsWith(GGA_SYSTEM_TIME_PREFIX)) {
            // Tokens are split on single spaces: GGA_SYSTEM_TIME 1500000000000 puts that number in
            // tokens[1], while two spaces leave tokens[1] empty and the parse fails into the outer
            // catch.
            String[] tokens = line.split(" ");
            if (tokens.length > 1) {
               long time = Long.parseLong(tokens[1]);
               if (time > MIN_GGA_SYSTEM_TIME) {
                  nmeaProcessor.setNextEntrySystemTime(time);
               }
            }
         }
         // we have found OPERATOR token so update the fixProcess with the new operator
         else if (line.startsWith(OPERATOR_PREFIX)) {

            // Expecting the GpsOperator in JSON format
            if (line.contains("{")) {
               try {
                  // Everything from the first brace to the end of the line is taken as JSON; for
                  // example, OPERATOR {"name":"ops1"} gives {"name":"ops1"}.
                  String json = line.substring(line.indexOf("{"), line.length());
                  GpsOperator gpsOperator = gson.fromJson(json, GpsOperator.class);
                  String opName = gpsOperator.name;
                  if (StringUtil.isEmpty(opName)) {
                     LOG.error("GpsOperator name is null");
                  }
                  else {
                     // With no logic the operator line is parsed but no user is looked up. An
                     // unknown name only logs a warning. In both cases fixProcessor keeps its
                     // previous operator.
                     if (logic != null) {
                        PssUserOrGroup operator = logic.userAndGroupLogic().findPssUser(opName);
                        if (operator == null) {
                           LOG.warn("Could not find user with name: %s", opName);
                        }
                        else {
                           fixProcessor.setOperator(operator);
                        }
                     }
                  }
               }
               catch (JsonSyntaxException e) {
                  LOG.error(e, "Unable to parse GPS header to GSON: %s", line);
               }
            }
            else {
               LOG.error("Unable to parse Operator line: %s", line);
            }
         }
         else {
            nmeaProcessor.processLine(line);
         }
      }
      catch (Throwable e) {
         LOG.error(e, "Unable to parse GPS data: %s", line);
      }
   }

   public void handleNmeaLine(NMEAParsedLine line)
   {
      // Invalid sentences are dropped here without being counted by this class.
      if (line.isInvalid()) {
         return;
      }

      fixProcessor.handleGeoFix(line);
   }

   @Override
   public void endOfChunks() throws IOException
   {
      super.endOfChunks();

      // nmeaProcessor is flushed first so that anything it still hands to handleNmeaLine joins the
      // batch before completeBatch; errors here are logged so the totals are still reported.
      try {
         if (nmeaProcessor != null) {
            nmeaProcessor.flush();
         }
         fixProcessor.completeBatch();
      }
      catch (Throwable e) {
         LOG.error(e, "Unable to process final batch");
      }

      // Rejected fixes are whatever remains of the total after the accepted and ignored ones; for
      // example, 100 total, 80 accepted and 5 ignored report 15 rejected.
      final int acceptedFixes = fixProcessor.getAcceptedFixes();
      final int ignoredFixes = fixProcessor.getIgnoredFixes();
      final int totalFixes = fixProcessor.getTotalFixes();
      if (nmeaProcessor != null) {
         // We are importing a full NMEA file
         LOG.info("GPS File parse: %s valid NMEA entries, %s good fixes, %s ignored fixes, %s rejected fixes from file %s",
                  nmeaProcessor.getEntriesParsed(), acceptedFixes, ignoredFixes, totalFixes - acceptedFixes - ignoredFixes, fileName);
      }
      else {
         // we are importing a "qbox stream" file
         LOG.info("GPS stream parse: %s good fixes, %s ignored fixes, %s rejected fixes from stream %s",
                  acceptedFixes, ignoredFixes, totalFixes - acceptedFixes - ignoredFixes, fileName);
      }
   }

   @Override
   protected String getFileDescription()
   {
      return "gps log file " + fileName + " from " + device;
   }

   public int getAcceptedFixes()
   {
      return fixProcessor.getAcceptedFixes();
   }
}
