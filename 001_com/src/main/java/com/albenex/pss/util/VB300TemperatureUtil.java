/*
 * Converts a millivolt reading to a temperature by linear interpolation over a table built once at
 * class load, covering -40 up to 125 in steps of 5. Inputs must lie strictly between the lowest
 * and highest table voltages.
 */
package com.albenex.pss.util;

import java.util.HashMap;
import java.util.Map;

public class VB300TemperatureUtil
{
  private static final int BASE_TEMPERATURE = -40;
  private static final int TEMPERATURE_INC = 5;

  private static final int VT = 3000;   // supply voltage
  private static final int R1 = 10_000;
  private static final int R2 = 10_000;

  private static final double[] RATIOS = {
      20.52, 15.48, 11.79, 9.069, 7.037, 5.507, 4.344, 3.453, 2.764, 2.227, 1.806, 1.474, 1.211, 1.0,
      0.8309, 0.6941, 0.5828, 0.4916, 0.4165, 0.3543, 0.3027, 0.2595, 0.2233, 0.1929, 0.1672, 0.1451,
      0.1261, 0.1097, 0.09563, 0.08357, 0.07317, 0.06421, 0.0565, 0.04986
  };

  private static final Map<Integer, Integer> voltageTempMap = new HashMap<>();

  private static Integer LOW = Integer.MAX_VALUE;
  private static Integer HIGH = Integer.MIN_VALUE;

  static
  {
    int temperature = BASE_TEMPERATURE;

    for ( double ratio : RATIOS )
    {
      // Each ratio scales R1 and feeds a divider with R2 across VT. For example, ratio 1.0 gives
      // r1 = 10000 and 3000 * 10000 / 20000 = 1500 mV, which is stored for 25.
      int r1 = (int)( R1 * ratio );
      int mV = (int)( VT * ( (double)r1 / ( r1 + R2 ) ) );

      if ( mV < LOW )
        LOW = mV;

      if ( mV > HIGH )
        HIGH = mV;

      voltageTempMap.put( mV, temperature );
      temperature += TEMPERATURE_INC;
    }
  }

  /**
   * Picks the largest key not above the voltage and the smallest key above it. At or beyond either
   * end of the table, both collapse to the same key, which voltageToTemp rejects.
   */
  private static MinMax<Integer> determineNeighbours( int voltage )
  {
    int low = LOW, high = HIGH;
    for ( Map.Entry<Integer, Integer> entry : voltageTempMap.entrySet() )
    {
      int k = entry.getKey();
      if ( k <= voltage && k > low )
      {
        low = k;
      }
      else if ( k >= voltage && k < high )
      {
        high = k;
      }
    }
    return new MinMax<>( low, high );
  }

  private static class MinMax<T>
  {
    public final T min, max;
    MinMax( T min, T max )
    {
      this.min = min;
      this.max = max;
    }
  }

  public static double voltageToTemp( int voltage )
  {
    MinMax<Integer> neighbours = determineNeighbours( voltage );

    int low = neighbours.min, high = neighbours.max;

    if ( low == high )
      throw new IllegalArgumentException( "Voltage range error" );

    // Example: 1430 mV lies between 1361 (30) and 1500 (25), so mu = 69 / 139 ≈ 0.496 and temp ≈
    // 27.518.
    double  mu = (double)( voltage - low ) / ( high - low );
    double temp = voltageTempMap.get( low ) * ( 1.0 - mu ) + voltageTempMap.get( high ) * mu;

    // Truncates toward zero at two decimals, so 27.518 becomes 27.51 and a negative result moves
    // up toward zero.
    return (int)( temp * 100 ) / 100.0;
  }
}
