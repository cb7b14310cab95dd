/*
 * Holds a time zone id, offset and display name; instances sort by ascending offset, then by
 * display name.
 */
package com.albenex.pss.util;

public class ZoneDisplayInfo
    implements Comparable<ZoneDisplayInfo>
{
  public final String tz;
  public final int offset;
  public final String displayName;

  public ZoneDisplayInfo( final String tz, final int offset, final String displayName )
  {
    this.tz = tz;
    this.offset = offset;
    this.displayName = displayName;
  }

  @Override
  public int compareTo( final ZoneDisplayInfo o )
  {
    // Integer.compare avoids the overflow that subtracting offsets could cause.
    final int d = Integer.compare( offset, o.offset );
    if ( d != 0 )
      return d;

    return displayName.compareTo( o.displayName );
  }
}
