package com.zeus.core.impl.logs;

import com.zeus.core.impl.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide, unsynchronized list shared by every caller.
 */
public abstract class LogBuffer {
  private static List entries = new ArrayList();
  
  public static void append(String paramString) {
    if (entries != null) {
      if (paramString == null)
        return; 
      // Each entry gets the current time prefix and a newline; null messages are dropped.
      paramString = DateUtils.getDateStringOfYearMonthDayHourMinuteMillis(System.currentTimeMillis()) + ":\n" + paramString;
      entries.add(paramString);
    } 
  }
  
  public static List getEntries() {
    return entries;
  }
  
  public static void clear() {
    if (entries != null)
      entries.clear(); 
  }
}
