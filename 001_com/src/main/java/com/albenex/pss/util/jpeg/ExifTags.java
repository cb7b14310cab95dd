/*
 * Holds EXIF tag ids as ints. The low 16 bits are the TIFF tag number and bits 16 and 17 name a
 * tag id space, so the same number read from a GPS or Nikon IFD gives a distinct id.
 */
package com.albenex.pss.util.jpeg;

/**
 * EXIF tag constants 
 */
public class ExifTags {
  public static final int TAG_ID_SPACE_GLOBAL = 0x00000000;
  public static final int TAG_ID_SPACE_GPS = 0x00010000;
  public static final int TAG_ID_SPACE_NIKON = 0x00020000; 
  public static final int TAG_ID_SPACE_MASK = 0x00030000;
  public static final int TAG_MODIFY_DATE = 0x00000132; 
  /**
   * Same value as 0x10F; the extra leading zero changes nothing.
   */
  public static final int TAG_MAKE = 0x00000010F;
  public static final int TAG_THUMBNAIL_OFFSET = 0x00000201;
  public static final int TAG_THUMBNAIL_LENGTH = 0x00000202;
  public static final int TAG_DATE_TIME_ORIGINAL = 0x00009003;
  public static final int TAG_DATE_TIME_DIGITIZED = 0x00009004;
  public static final int TAG_OFFSET_TIME_DATETIME = 0x00009010;
  public static final int TAG_OFFSET_TIME_ORIGINAL = 0x00009011;
  public static final int TAG_OFFSET_TIME_DIGITIZED = 0x00009012;
  public static final int TAG_TIMEZONE_OFFSET = 0x0000882A;
  public static final int TAG_EXIF_OFFSET = 0x00008769;
  public static final int TAG_GPS = 0x00008825;
  public static final int TAG_MAKER_NOTE = 0x0000927C;
  /**
   * Already carries the Nikon space, so it matches tag 0x11 only when read inside a Nikon maker
   * note.
   */
  public static final int TAG_NIKON_PREVIEW_IFD = 0x00020011;
  public static final int TAG_ORIENTATION = 0x00000112;
  public static final int TAG_GPS_LATITUDE_NS = TAG_ID_SPACE_GPS | 1;
  public static final int TAG_GPS_LATITUDE = TAG_ID_SPACE_GPS | 2;
  public static final int TAG_GPS_LONGITUDE_WE = TAG_ID_SPACE_GPS | 3;
  public static final int TAG_GPS_LONGITUDE = TAG_ID_SPACE_GPS | 4;
  /**
   * Nikon preview start and length reuse the thumbnail tag numbers 0x201 and 0x202 in the Nikon
   * space.
   */
  public static final int TAG_NIKON_PREVIEW_IMAGE_START = TAG_ID_SPACE_NIKON | 0x0201;
  public static final int TAG_NIKON_PREVIEW_IMAGE_LENGTH = TAG_ID_SPACE_NIKON | 0x0202;
}
