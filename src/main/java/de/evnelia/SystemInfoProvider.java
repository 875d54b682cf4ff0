/*
 * Builds call records from system-info samples and holds the shared string distance used to match
 * sample names. buildCallRecord derives flags, an optional numeric id and a rounded seconds value
 * from a SysInfoRecord and logs the result. Each SysInfoRecord compares its name with the previous
 * record's name to set hasName.
 */
package de.evnelia;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class SystemInfoProvider implements TrackingEvents
{
   /**
    * Shared instance returned by getDefault and used when SysInfoRecord compares names.
    */
   public static final StringDistance DEFAULT_DISTANCE = new WeightedEditDistance();

   public static CallRecord buildCallRecord(final SysInfoRecord info)
   {
      long time_start = info.startTime;
      long time_end = info.endTime;
      long duration = info.duration;
      final boolean has_start = time_start > 0L;
      final boolean not_end = time_end == 0L;
      // Short.MIN_VALUE stays as the id when no number is parsed; in a debuggable build the name
      // "call1234" gives 1234.
      short callId = Short.MIN_VALUE;
      // debuggable builds take the last four characters of the name as id
      if (AppBase.isDebuggable() && info.name.length() >= 5) {
         try {
            callId = Short.parseShort(info.name.substring(info.name.length() - 4));
         }
         catch (final Throwable ex) {
            // ignored
         }
      }
      final boolean call = info.flag;
      final boolean has_name = info.hasName;
      if (time_start == 0L)
         time_start = 0L;
      if (not_end)
         time_end = 0L;
      // Short.MIN_VALUE remains unless an end time and a non-zero duration are set; for example,
      // duration 125400 and end 5000 give 120.4, rounded to 120.
      short duration_secs = Short.MIN_VALUE;
      if (!not_end && duration != 0L)
         duration_secs = (short)Math.round((duration - time_end) * 0.001);
      final CallRecord result = new CallRecord(call, has_name, has_start, not_end,
                                               time_start, time_end, duration, duration_secs, callId);
      Logger.debug("NCsysHlpCall", result);
      return result;
   }

   public static StringDistance getDefault() {
      return DEFAULT_DISTANCE;
   }

   public static final class SysInfoRecord implements Serializable
   {

      public String  name;

      public boolean hasName;

      public long    startTime;

      public long    endTime;

      public long    duration;

      public boolean flag;

      /**
       * Sets hasName only when a previous record exists, both names are non-blank and they match
       * under the default distance; isEnd selects which timestamp receives the time.
       */
      public SysInfoRecord(final SysInfoRecord prev, final boolean isEnd, final String name, final long time)
      {
         this.name = name;
         hasName = prev != null && !FileUtils.isBlank(name) && !FileUtils.isBlank(prev.name)
                  && ActivityMapper.matches(SystemInfoProvider.getDefault(), name, prev.name);

         if (isEnd)
            endTime = time;
         else
            startTime = time;
      }

      public void setEndTime(final long time) { endTime = time; }

      public void setDuration(final long value) { duration = value; }

      public void setFlag(final boolean value) { flag = value; }

      @Override
      public String toString()
      {
         // Falls back to the end time when no start time is set; the time is formatted in the
         // default time zone.
         final long time = startTime == 0L ? endTime : startTime;
         final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
         return "Data [" + sdf.format(time) + ',' + name + ']';
      }

   }

}
