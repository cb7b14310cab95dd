package com.albenex.pss.util.jpeg;

import com.albenex.pss.manager.model.SimpleTransformMatrix;

import java.nio.ByteBuffer;

/**
 * Get informed of JPEG EXIF meta-data and thumbnails.
 */
public interface ExifDataReceiver {

  /**
   * Process a string tag.
   * @param tag
   * @param value
   */
  public void processExifStringTag(int tag, String value);
  
  /**
   * Process an array of rational tags.
   * @param tag
   * @param nums an array of rational numerator values
   * @param denoms an array of rational denominator values
   */
  public void processExifRationalsTag(int tag, long[] nums, long[] denoms);
  
  /**
   * Process an array of integer tags.
   * @param tag
   * @param values
   */
  public void processExifIntsTag(int tag, long[] values);

  /**
   * Process a thumbnail.
   * @param fileOffset the offset in the JPEG file.
   * @param thumbnail a read buffer for the thumbnail data.
   */
  public void processExifThumbnail(long fileOffset, ByteBuffer thumbnail);
  
  /**
   * Convert the orientation code to a simple transform matrix.
   * @param orient an orientation code as defined in the EXIF specification.
   * @return a simple transform or <code>null</code> if <code>orient</code> == <code>null</code> or it does not map to a simple transform. 
   */
  public static SimpleTransformMatrix orientationToTransform(Integer orient) {
    if (orient == null) {
      return null;
    }
    // EXIF orientation codes 1 to 8; any other value gives null.
    switch (orient) {
      case 1: return SimpleTransformMatrix.IDENT;
      case 2: return SimpleTransformMatrix.HFLIP;
      case 3: return SimpleTransformMatrix.ROT_180;
      case 4: return SimpleTransformMatrix.VFLIP;
      case 5: return SimpleTransformMatrix.ROT_270_VFLIP; // i.e. ROT_90_HFLIP
      case 6: return SimpleTransformMatrix.ROT_90;
      case 7: return SimpleTransformMatrix.ROT_90_VFLIP; 
      case 8: return SimpleTransformMatrix.ROT_270;
    }
    return null;
  }
}
