/*
 * Keeps a process-wide, in-memory list of log messages, each stored with a timestamp from
 * DateUtils and a newline in front; getEntries returns the live list itself and clear empties it.
 */
package com.zeus.core.impl.logs;

import com.zeus.core.impl.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class LogBuffer {
  private static List entries = new ArrayList();
  
  public static void append(String message) {
    if (entries != null) {
      if (message == null)
        return; 
      message = DateUtils.getDateStringOfYearMonthDayHourMinuteMillis(System.currentTimeMillis()) + ":\n" + message;
      entries.add(message);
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
