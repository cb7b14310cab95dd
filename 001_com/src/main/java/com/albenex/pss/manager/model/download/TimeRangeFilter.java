/*
 * GPS filter that keeps a point when its start-to-end interval overlaps any stored time range.
 * Entries with a null start or end never match, and with no entries nothing is kept.
 */
package com.albenex.pss.manager.model.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TimeRangeFilter implements GpsFilter {
   static class Entry {
      public Date startTime;
      public Date endTime;

      public Entry(Date startTime, Date endTime) {
         this.startTime = startTime;
         this.endTime = endTime;
      }
   }

   List<Entry> entries = new ArrayList<Entry>();

   public void addEntry(Date start, Date end) {
      entries.add(new Entry(start, end));
   }

   private void sortEntries() {
      // Null times sort first, ordered by start and then by end; the sort runs on every query.
      Collections.sort(entries, Comparator.comparing((Entry e) -> e.startTime, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(e -> e.endTime, Comparator.nullsFirst(Comparator.naturalOrder())));
   }

   public boolean intersecs(Date startTimestamp, Date endTimestamp) {
      sortEntries();
      return entries.stream().anyMatch(entry -> isWithinRange(startTimestamp, endTimestamp, entry));
   }

   private boolean isWithinRange(Date startTimestamp, Date endTimestamp, Entry entry) {
      if (entry.startTime == null || entry.endTime == null)
         return false;

      // The overlap test is inclusive: an entry from 10:00 to 10:05 matches a point from 10:05 to
      // 10:06, because touching endpoints count.
      return startTimestamp.getTime() <= entry.endTime.getTime() &&
            endTimestamp.getTime() >= entry.startTime.getTime();
   }

   @Override
   public boolean keepPoint(Date start, Date end) {
      return intersecs(start, end);
   }
}
