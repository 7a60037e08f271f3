/*
 * Millisecond counts for common durations, each built from the previous one.
 */
package com.milevio.utils;

public interface TimeUnit {
  long SECOND = 1000L;
  long MINUTE = SECOND * 60;
  long HOUR =  MINUTE * 60;
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms.
   */
  long DAY = HOUR * 24;
}
