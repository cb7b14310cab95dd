/*
 * Passes every chunk on unchanged, while feeding chunks to a JpegParser for as long as it wants
 * data. The parser fills a BasicJpegMetadata and a SimpleExifMetadata, which the metadata getters
 * read at call time. Values that only fit timed media are fixed: there is no CTS range, bookmarks
 * list, PSS header or end-of-recording flag. Duration, audio codec and ticks per frame are zero,
 * pixels are square and the codec is JPEG.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.jpeg.BasicJpegMetadata;
import com.albenex.pss.util.jpeg.JpegParser;
import com.albenex.pss.util.jpeg.SimpleExifMetadata;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JpegProcessor extends ByteProcessingPipe.AbstractPipeProcessor implements MediaFileMetadataProcessor
{
   private JpegParser parser;
   private BasicJpegMetadata basicMetadata = new BasicJpegMetadata();
   private SimpleExifMetadata exifMetadata = new SimpleExifMetadata();

   public JpegProcessor()
   {
      parser = new JpegParser(basicMetadata, exifMetadata);
   }

   @Override
   public boolean offer(ByteProcessingPipe.DataChunk chunk) throws IOException {
      // Once the parser reports it needs no more data, later chunks skip parsing but are still
      // forwarded by super.offer.
      if (parser.wantData()) {
         parser.parse(chunk.getData());
      }
      return super.offer(chunk);
   }

   @Override
   public int getFrameWidth()
   {
      // Read when called, so before enough of the file has been parsed the value is whatever
      // BasicJpegMetadata holds at that point.
      return basicMetadata.getWidth();
   }

   @Override
   public int getFrameHeight()
   {
      return basicMetadata.getHeight();
   }

   @Override
   public Date getStartTime()
   {
      return exifMetadata.getStartTime();
   }

   @Override
   public GeoLocation getLocation()
   {
      return GeoLocation.from(exifMetadata.getLocation());
   }

   @Override
   public SimpleTransformMatrix getTransform()
   {
      return exifMetadata.getTransform();
   }

   @Override
   public Range<Long> getCtsRange()
   {
      return null;
   }

   @Override
   public long getDuration()
   {
      return 0;
   }

   @Override
   public Boolean getEndOfRecording()
   {
      return null;
   }

   @Override
   public int getVideoCodec()
   {
      return Codec.JPEG_ID; // Currently fixed
   }

   @Override
   public int getAudioCodec()
   {
      return 0;
   }

   @Override
   public VideoDar getDar()
   {
      return VideoDar.SQUARE_PIXELS;
   }

   @Override
   public int getTicksPerFrame()
   {
      return 0;
   }

   @Override
   public List<BookmarkInfo> getBookmarks()
   {
      return null;
   }

   @Override
   public QBoxPssHeader getPssHeader()
   {
      return null;
   }

   /**
    * A null EXIF data map gives null, and an empty one gives an unmodifiable empty map. Otherwise
    * each value is converted with Variant.fromObject, and entries it turns into null are dropped,
    * so three entries with one unconvertible value yield a map of two.
    */
   @Override
   public Map<String, Variant> getAdditionalInformation()
   {
      Map<String, Object> d = exifMetadata.getData();

      if (d == null) {
         return null;
      }

      if (d.isEmpty()) {
         return Map.of();
      }

      Map<String,Variant> result = new HashMap<>();
      for (Map.Entry<String,Object> e : d.entrySet()) {
         Variant v = Variant.fromObject(e.getValue());
         if (v != null) {
            result.put(e.getKey(), v);
         }
      }

      return result;
   }
}
