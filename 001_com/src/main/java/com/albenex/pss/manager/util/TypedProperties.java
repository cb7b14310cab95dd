/*
 * Extends Properties with typed getters and fallback-key lookups. When built with
 * checkEnvironmentForProperties true, each getter defined here that finds no property under a key
 * tries the environment variable of the same name before falling back. The numeric, Duration and
 * fallback-key integer getters return the supplied default on unparsable text, while the TimeUnit
 * getter falls back to SECONDS.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.StringUtil;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class TypedProperties extends Properties
{
   private static final long serialVersionUID = 1L;

   /**
    * Fixed at construction; when false, environment variables are never consulted.
    */
   private final boolean checkEnvironmentForProperties;

   public TypedProperties()
   {
      this(false);
   }

   public TypedProperties(boolean checkEnvironmentForProperties)
   {
      this.checkEnvironmentForProperties = checkEnvironmentForProperties;
   }

   /**
    * Uses put, so the value may be a non-String. Properties.getProperty returns null for
    * non-String values, so such entries read as absent in every getter here.
    */
   public TypedProperties add(String key, @SuppressWarnings("hiding") Object value)
   {
      put(key, value);
      return this;
   }

   /**
    * Order is stored property, then environment if enabled, then defaultValue; an empty string
    * counts as set.
    */
   @Override
   public String getProperty(String key, String defaultValue)
   {
      String value = getProperty(key);
      if (checkEnvironmentForProperties && value == null)
         value = System.getenv(key);
      if (value == null)
         value = defaultValue;
      return value;
   }

   /**
    * Anything other than "true" (ignoring case) parses as false, so "yes" or "1" gives false
    * rather than defVal.
    */
   public boolean getProperty(String key, boolean defVal)
   {
      String value = getProperty(key);
      if (checkEnvironmentForProperties && value == null)
         value = System.getenv(key);
      return value == null ? defVal : Boolean.parseBoolean(value);
   }

   /**
    * The fallback key is consulted only when key is absent from both properties and environment.
    * An empty value under key stops the search and parses as false.
    */
   public boolean getPropertyWithFallbackKey(String key, String fallbackKey, boolean defVal)
   {
      String value = getProperty(key);
      if (checkEnvironmentForProperties && value == null)
         value = System.getenv(key);
      if (value == null)
      {
         value = getProperty(fallbackKey);
         if (checkEnvironmentForProperties && value == null)
            value = System.getenv(fallbackKey);
      }
      return value == null ? defVal : Boolean.parseBoolean(value);
   }
   
   /**
    * An empty value under the first present key yields defVal and does not go on to later keys.
    */
   public boolean getBooleanPropertyWithFallbackKeys(String[] keysInPriorityOrder, boolean defVal)
   {
      return Boolean.parseBoolean(getStringPropertyWithFallbackKeys(keysInPriorityOrder, Boolean.toString(defVal), true));
   }

   /**
    * An empty value is replaced by defVal only when useDefaultIfSetToEmptyString is true;
    * otherwise it is returned as is.
    */
   public String getProperty(String key, String defVal, boolean useDefaultIfSetToEmptyString)
   {
      String value = getProperty(key);
      if (checkEnvironmentForProperties && value == null)
         value = System.getenv(key);
      if (value == null || (useDefaultIfSetToEmptyString && StringUtil.isEmpty(value)))
         value = defVal;
      return value;
   }
   
   /**
    * Keys are tried in array order, and the first one present decides the result even if it is
    * empty. For example, with a="" and b="x", the keys {"a","b"} give defVal or "", never "x".
    */
   public String getStringPropertyWithFallbackKeys(String[] keysInPriorityOrder, String defVal, boolean useDefaultIfSetToEmptyString)
   {
      for (String key : keysInPriorityOrder)
      {
         String value = getProperty(key);
         if (checkEnvironmentForProperties && value == null)
            value = System.getenv(key);
         if (value != null)
         {
            if (!StringUtil.isEmpty(value))
               return value;
            else
               return useDefaultIfSetToEmptyString ? defVal : value;
         }
      }

      return defVal;
   }

   /**
    * Empty values and text that Long.parseLong rejects, such as "10s" or "1.5", both yield defVal.
    */
   public Long getLongProperty(String key, Long defVal)
   {
      String svalue = super.getProperty(key);
      if (checkEnvironmentForProperties && svalue == null)
         svalue = System.getenv(key);
      if (StringUtil.isEmpty(svalue))
         return defVal;
      try
      {
         return Long.parseLong(svalue);
      }
      catch (@SuppressWarnings("unused") Throwable t)
      {
         return defVal;
      }
   }

   public Integer getIntegerProperty(String key, Integer defVal)
   {
      return getIntegerProperty(key, defVal, 10);
   }
   
   /**
    * radix goes to Integer.parseInt, so radix 16 turns "ff" into 255. Values outside the int range
    * fail to parse and return defVal.
    */
   public Integer getIntegerProperty(String key, Integer defVal, int radix)
   {
      String svalue = super.getProperty(key);
      if (checkEnvironmentForProperties && svalue == null)
         svalue = System.getenv(key);
      if (StringUtil.isEmpty(svalue))
         return defVal;
      try
      {
         return Integer.parseInt(svalue, radix);
      }
      catch (@SuppressWarnings("unused") Throwable t)
      {
         return defVal;
      }
   }

   
   public Double getDoubleProperty(String key, Double defVal)
   {
      String svalue = super.getProperty(key);
      if (checkEnvironmentForProperties && svalue == null)
         svalue = System.getenv(key);
      if (StringUtil.isEmpty(svalue))
         return defVal;
      try
      {
         return Double.parseDouble(svalue);
      }
      catch (@SuppressWarnings("unused") Throwable t)
      {
         return defVal;
      }
   }

   /**
    * A value set to an empty string gives SECONDS, not defVal. TimeUnit.valueOf is case-sensitive,
    * so "seconds" also falls back to SECONDS.
    */
   public TimeUnit getTimeUnitProperty(String key, String defVal)
   {
      String svalue = super.getProperty(key);
      if (checkEnvironmentForProperties && svalue == null)
         svalue = System.getenv(key);
      if (svalue == null)
         svalue = defVal;

      if (StringUtil.isEmpty(svalue))
         return TimeUnit.SECONDS;

      try
      {
         return TimeUnit.valueOf(svalue);
      }
      catch (@SuppressWarnings("unused") Throwable t)
      {
         return TimeUnit.SECONDS;
      }
   }

   /**
    * Returns a primitive int, so defVal must be non-null whenever the default can be returned.
    */
   public int getIntegerPropertyWithFallbackKey(String key, String fallbackKey, Integer defVal)
   {
      String val = tryToGetKeyThenTryFallback(key, fallbackKey);

      if (StringUtil.isEmpty(val))
         return defVal;
      try
      {
         return Integer.parseInt(val);
      }
      catch (@SuppressWarnings("unused") Throwable t)
      {
         return defVal;
      }
   }

   /**
    * Checks in order: the key property, its environment variable, the fallback property, then its
    * environment variable. Returns null if none is set.
    */
   private String tryToGetKeyThenTryFallback(String key, String fallbackKey)
   {
      String val = super.getProperty(key);

      if (checkEnvironmentForProperties && val == null)
         val = System.getenv(key);
      if (val == null)
         val = super.getProperty(fallbackKey);
      if (checkEnvironmentForProperties && val == null)
         val = System.getenv(fallbackKey);
      return val;
   }

   /**
    * The value is a possibly fractional number of days converted to milliseconds, then raised to
    * at least minDays. For example, "0.5" with minDays 1 gives 12 hours, which is raised to 1 day,
    * while "2.5" gives 60 hours.
    */
   public Duration getDurationDaysProperty(String key, Duration defVal, int minDays)
   {
      String svalue = super.getProperty(key);
      if (checkEnvironmentForProperties && svalue == null)
         svalue = System.getenv(key);
      if (StringUtil.isEmpty(svalue))
         return defVal;
      try
      {
         Duration d = Duration.ofMillis((long)(Double.parseDouble(svalue) * 86400d * 1000));
         Duration min = Duration.ofDays(minDays);
         if (min == null || d.compareTo(min) >= 0)
            return d;
         return min;
      }
      catch (@SuppressWarnings("unused") Throwable t)
      {
         return defVal;
      }
   }

}
