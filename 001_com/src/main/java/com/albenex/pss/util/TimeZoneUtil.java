/*
 * Holds the process's system time zone in a single Zone, created on first use, and applies it as
 * the JVM default. At load, a zone ID from settings is tried first, then the platform time zone ID
 * file. A successful load sets TimeZone's default, the user.timezone property and the log
 * formatter's zone. Load problems are stored until logStartupInfo reports them. configure can
 * later change the zone and save it to the ID file. It does so only when configuration is marked
 * as required and settings supplied no zone ID string.
 */
package com.albenex.pss.util;

import com.albenex.pss.i18n.LocaleUtil;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtil {
   /**
    * Public and mutable; updateTimeZoneAbbreviationLocale replaces the UK default.
    */
   public static Locale TIME_ZONE_ABBREVIATION_LOCALE = Locale.UK;
   
   private static final DeferredLog       LOG                     = DeferredLog.makeLog();
   /**
    * Pattern xxx always prints hours and minutes with a colon, for example +05:30, and gives
    * +00:00 for UTC rather than Z.
    */
   private static final DateTimeFormatter ZONE_OFFSET_FORMAT      = DateTimeFormatter.ofPattern( "xxx" );
   /**
    * Created once, by initialize or by the first call to get. Both methods hold the class lock
    * while doing so.
    */
   private static Zone                    zone;
   /**
    * Set as soon as settings supply any ID string, even one that fails to parse. From then on
    * configure refuses every change.
    */
   private static boolean                 configuredViaSettings;
   
   /**
    * Holds the system time zone, loaded from settings or from the platform time zone ID file, and
    * any problem met while loading it.
    * 
    */
   static class Zone {
      /**
       * Stays null when neither source gave a valid ID. initInfo and initError keep the last load
       * problem until logStartupInfo reports it.
       */
      private ZoneId    id;
      private String    initInfo;
      private Throwable initError;
      private boolean   configurationRequired;
      
      Zone() {
      }
      
      public Zone( String systemTimeZone ) {
         load( systemTimeZone );
      }
      
      void load( String systemTimeZone ) {
         ZoneId id = null;
         // Settings take priority. A bad settings ID is recorded, and the file is still tried; for
         // example, if "Mars/Base" fails to parse, a valid ID in the file is used instead.
         if( systemTimeZone != null ) {
            id = getZoneId( systemTimeZone, "settings" );
            configuredViaSettings = true;
         }
         if( id == null ) {
            id = getTimeZoneFromFile();
         }
         // With no ID from either source, the JVM default is left alone here, and getId falls back
         // later.
         if( id == null ) {
            return;
         }
         this.id = id;
         setTimeZone( id );
      }
      
      ZoneId getTimeZoneFromFile() {
         File idFile = OsUtil.getPlatformTimeZoneIdFile();
         // A missing file records nothing, while a failed read records the path and the error.
         if( idFile != null && idFile.exists() ) {
            String idStr;
            try {
               // Surrounding whitespace, such as the trailing newline that configure writes, is
               // trimmed before parsing.
               idStr = StringUtil.trimToEmpty( IoUtil.readUtf8File( idFile ) );
            } catch( Throwable e ) {
               initInfo = "Failed to load time zone ID from " + idFile.getAbsolutePath();
               initError = e;
               return null;
            }
            return getZoneId( idStr, idFile.getAbsolutePath() );
         }
         return null;
      }
      
      void setTimeZone( ZoneId id ) {
         // The default TimeZone, the user.timezone property and the log formatter are all set to
         // the same ID so they agree.
         TimeZone.setDefault( TimeZone.getTimeZone( id ) );
         System.setProperty( "user.timezone", id.toString() );
         LogBriefMessageFormatter.updateTimeZone( id );
      }
      
      ZoneId getZoneId( String idStr, String source ) {
         try {
            // ZoneId.of accepts region IDs such as Europe/Paris and offsets such as +02:00.
            // Anything else, including null, throws; the problem is recorded and null is returned.
            return ZoneId.of( idStr );
         } catch( Throwable e ) {
            initInfo = "Bad time zone ID \"" + idStr + "\", loaded from " + source;
            initError = e;
         }
         return null;
      }
      
      public void logStartupInfo() {
         if( initError != null ) {
            LOG.error( initError, "%s", initInfo );
         } else if( initInfo != null ) {
            LOG.info( "%s", initInfo );
         }
         // Load problems are reported only once
         initInfo = null;
         initError = null;
         // When no zone was loaded, this getId call also resets the JVM default.
         String idStr = getId().toString();
         LOG.info( "system time zone ID: %s", idStr );
         File statusFile = OsUtil.getPlatformStatusFile( "pss-manager-timezone", 54 );
         // A null status file means there is nowhere to write, so only the log line above is
         // produced.
         if( statusFile != null ) {
            // try-with-resources closes the writer, and any error from writing or closing is
            // logged, not thrown.
            try( ThrowingPrintWriter w = IoUtil.utf8PrintWriter( statusFile ) ) {
               w.println( Brand.getManagerName() + " timezone: " + idStr );
            } catch( Throwable e ) {
               LOG.error( e, "Error writing zone-id to status file %s", statusFile );
            }
         }
      }
      
      public ZoneId getId() {
         if( id != null ) {
            return id;
         }
         // No zone loaded: reset to the JVM's own default time zone
         TimeZone.setDefault( null );
         // Clearing user.timezone as well makes the recomputed default come from the platform.
         // This reset repeats on every call while id is null.
         System.clearProperty( "user.timezone" );
         return ZoneId.systemDefault();
      }
      
      public void setConfigurationRequired( boolean configurationRequired ) {
         this.configurationRequired = configurationRequired;
         if( configurationRequired && id == null ) {
            LOG.warn( "Time zone is unconfigured" );
         }
      }
      
      public String getZoneIdStringIfConfigurable() {
         // Null tells callers that no zone choice is offered. Otherwise the result is the loaded
         // ID, or the fallback one.
         if( !configurationRequired ) {
            return null;
         }
         return getId().toString();
      }
      
      public boolean configure( String idStr ) {
         // Checks run in this order: not required, already set from settings, same ID as now,
         // unparsable ID, setDefault failure. Each returns false without changing id.
         if( !configurationRequired ) {
            LOG.error( "Unexpected configuration attempt" );
            return false;
         }
         if( configuredViaSettings ) {
            LOG.warn( "No-op configuration attempt : already configured via settings" );
            return false;
         }
         if( id != null ) {
            // Only an exact string match is a no-op, so "UTC" against a current "Etc/UTC" still
            // goes ahead.
            if( id.toString().equals( idStr ) ) {
               LOG.warn( "No-op configuration attempt" );
               return false;
            }
         }
         ZoneId id;
         try {
            id = ZoneId.of( idStr );
         } catch( Throwable e ) {
            LOG.error( e, "Bad time zone ID \"%s\"", idStr );
            return false;
         }
         try {
            // Only the TimeZone default is set here, not the user.timezone property or the log
            // formatter that setTimeZone also updates.
            TimeZone.setDefault( TimeZone.getTimeZone( id ) );
         } catch( Throwable e ) {
            LOG.error( e, "Unable to set default time zone to %s, configured as \"%s\"", id, idStr );
            return false;
         }
         if( this.id == null ) {
            LOG.info( "Time zone set %s", id );
         } else {
            LOG.info( "Time zone changed from %s to %s", this.id, id );
         }
         // id is kept even if saving fails below, so a false result can follow a zone that has
         // already changed in memory.
         this.id = id;
         File idFile = OsUtil.getPlatformTimeZoneIdFile();
         if( idFile == null ) {
            LOG.error( "Nowhere to save time zone ID. Service will not restart." );
            return false;
         }
         try {
            // idStr is saved as given, plus a newline, which getTimeZoneFromFile trims on the next
            // load.
            IoUtil.writeFile( StringUtil.toUtf8( idStr + "\n" ), idFile );
            return true;
         } catch( Throwable e ) {
            LOG.error( e, "Unable to save time zone ID to %s", idFile.getAbsolutePath() );
            return false;
         }
      }
   }
   
   public static synchronized void initialize( String systemTimeZone ) {
      // Only the first call loads. Later calls only warn, even when they pass a different settings
      // value.
      if( zone != null ) {
         LOG.warn( "zone already initialized" );
      } else {
         zone = new Zone( systemTimeZone );
      }
   }
   
   private static synchronized Zone get() {
      if( zone == null ) {
         LOG.warn( "zone not previously initialized" );
         // initialize takes the same class lock already held here, which Java allows. Passing null
         // means only the ID file is tried.
         initialize( null );
      }
      return zone;
   }
   
   public static void logStartupInfo() {
      get().logStartupInfo();
   }
   
   /**
    * Sets whether the time zone may be configured via {@link #configure(String)}.
    */
   public static void setConfigurationRequired( boolean configurationRequired ) {
      get().setConfigurationRequired( configurationRequired );
   }
   
   /**
    * @return the time zone ID string e.g. {@code America/Toronto}, or null when configuration is
    * not required.
    */
   public static String getZoneIdStringIfConfigurable() {
      return get().getZoneIdStringIfConfigurable();
   }
   
   /**
    * Sets the default time zone and saves its ID to the platform time zone ID file.
    * 
    * @return true if the time zone was changed and saved
    */
   public static boolean configure( String id ) {
      return get().configure( id );
   }
   
   /**
    * Get the current time zone ID, uncached.
    * 
    * @return the time zone ID, e.g. {@code America/Toronto}.
    */
   public static synchronized ZoneId getZoneIdUncached() {
      // Each call goes to Zone.getId, so with no loaded ID this also resets the JVM default each
      // time.
      return get().getId();
   }
   
   /**
    * Get the instantaneous {@link #getZoneIdUncached() zone} offset, in milliseconds, relative to
    * UTC.
    * 
    * The offset changes at DST transitions, so recalculate it as needed.
    * 
    * @return the current offset of the {@link #getZoneIdUncached() zone}, in milliseconds
    */
   public static int getCurrentUTCOffsetMillisUncached() {
      Instant now = Instant.now();
      ZoneId id = getZoneIdUncached();
      ZonedDateTime zdt = ZonedDateTime.ofInstant( now, id );
      int secs = zdt.getOffset().getTotalSeconds();
      // For a zone at -05:00 this gives -18000 seconds, which becomes -18000000 ms. Offsets are
      // limited to ±18 hours, so the product fits in an int.
      return secs * 1000;
   }
   
   /**
    * Builds display info for a zone: its ID, current UTC offset and a display name made of the
    * GMT offset, the full zone name and the zone ID.
    */
   public static ZoneDisplayInfo getDisplayInfo( String zoneId, UiBundle.Accessor clientBundle ) {
      // An unknown or malformed zoneId makes ZoneId.of throw, and the exception reaches the
      // caller.
      ZoneId zid = ZoneId.of( zoneId );
      // The offset is taken at the current instant, so a zone with daylight saving shows whichever
      // offset applies when this runs.
      ZoneOffset offset = zid.getRules().getOffset( Instant.now() );
      String offsetStr = ZONE_OFFSET_FORMAT.format( offset );
      String gmtStr = ZoneId.of( "GMT" ).getDisplayName( TextStyle.SHORT_STANDALONE, clientBundle.getLocale() );
      // For America/Toronto at -05:00, this reads "(" plus the localized GMT name, then "-05:00)
      // ", the full zone name, and ", America/Toronto".
      String displayName = "(" + gmtStr + offsetStr + ") "
               + zid.getDisplayName( TextStyle.FULL, clientBundle.getLocale() ) + ", " + zoneId;
      return new ZoneDisplayInfo( zoneId, offset.getTotalSeconds(), displayName );
   }
   
   public static void updateTimeZoneAbbreviationLocale( Logic logic ) {
      Locale advanceSettingPreferredLocale = LocaleUtil.valueOf(
               logic.getInitSettings().getTimeZoneRenderAbbreviationPreferredLocale() );
      // A locale from the advanced settings wins. When LocaleUtil.valueOf returns null, the server
      // bundle's locale is used instead.
      if( advanceSettingPreferredLocale != null ) {
         TIME_ZONE_ABBREVIATION_LOCALE = advanceSettingPreferredLocale;
      } else {
         TIME_ZONE_ABBREVIATION_LOCALE = logic.getServerBundle().getLocale();
      }
   }
   
   public static void main( String[] args ) {
      // Initializes without settings, so only the ID file is tried. It then prints the resolved
      // zone beside the JVM's own views, to show whether they agree.
      initialize( null );
      LOG.info( "getZoneId(): %s", getZoneIdUncached() );
      LOG.info( "getOffsetMillis(): %s", getCurrentUTCOffsetMillisUncached() );
      LOG.info( "ZoneId.systemDefault(): %s", ZoneId.systemDefault() );
      LOG.info( "TimeZone.getDefault(): %s", TimeZone.getDefault().getID() );
      LOG.info( "TimeZone.getDefault().getOffset( System.currentTimeMillis() ): %s", TimeZone.getDefault().getOffset(
               System.currentTimeMillis() ) );
   }
}
