/*
 * Eight numbered modes, 0 to 7, each holding its number; forValue maps a number back to its mode.
 */
package com.albenex.pss.manager.rfid;

import java.util.Arrays;

public enum RfidMode
{
  mode0(0),
  mode1(1),
  mode2(2),
  mode3(3),
  mode4(4),
  mode5(5),
  mode6(6),
  mode7(7),
  ;
  
  public static final RfidMode DEFAULT_MODE = mode0;
  
  public final int value;

  RfidMode(final int mode)
  {
    this.value = mode;
  }
  
  /**
   * Scans all eight constants; any number outside 0 to 7, say 8, throws IllegalArgumentException
   * with "8 does not exist".
   */
  public static final RfidMode forValue(final int mode)
  {
    return Arrays.stream(RfidMode.values())
            .filter(m -> m.value == mode)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(mode + " does not exist"));
  }
}
