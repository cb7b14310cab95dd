/*
 * Collects named codec settings as strings in a map sorted by name, turning typed values into
 * text.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.CodecSetting;
import com.albenex.pss.util.StringUtil;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Pss2CodecSettingsStore
{
   private Map<String, String> settings = new TreeMap<>();

   public void add(String name, String value)
   {
      // An empty value removes the name instead of storing it; a repeated name keeps only the
      // latest value.
      if(StringUtil.isEmpty(value))
      {
         settings.remove(name);
      }
      else
      {
         settings.put(name, value);
      }
   }

   public void add(String name, boolean value)
   {
      add(name, value ? "1" : "0");
   }

   public void add(String name, int value)
   {
      add(name, value + "");
   }

   public void add(String name, CodecSetting setting)
   {
      add(name, setting.value());
   }

   public void add(String name, Codec codec)
   {
      // Stored under the codec's name, e.g. "H264".
      add(name, codec.toString());
   }

   /**
    * Returns the map's live entry view, in name order.
    */
   public Set<Map.Entry<String, String>> getEntries()
   {
      return this.settings.entrySet();
   }
}
