/*
 * Pairs an encoded frame with its video metadata. The JPEG factories parse the image to fill in
 * the codec, size, pixel format and range.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.jpeg.BasicJpegMetadata;
import com.albenex.pss.util.jpeg.JpegParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;

public class StaticImageWithMetadata {
    private VideoStreamMetadata videoMeta;
    private byte[] frame;
    
    public StaticImageWithMetadata(VideoStreamMetadata videoMeta, byte[] frame) {
        this.videoMeta = videoMeta;
        this.frame = frame;
    }
    
    public VideoStreamMetadata getVideoMeta() {return videoMeta;}
    public byte[] getFrame() {return frame;}
    
    /**
     * The given array itself becomes the frame.
     */
    public static StaticImageWithMetadata fromJpeg(byte[] jpeg, VideoDar dar) throws IOException {
        return new StaticImageWithMetadata(getMetadataForJpeg(jpeg, dar), jpeg);
    }
    
    public static VideoStreamMetadata getMetadataForJpeg(byte[] jpeg, VideoDar dar) {
        return getMetadataForJpeg(Unpooled.wrappedBuffer(jpeg), dar);
    }
    
    /**
     * Parses every NIO buffer of a slice, leaving the caller's reader index unchanged; the size
     * stays null unless the parser reports both width and height as positive.
     */
    public static VideoStreamMetadata getMetadataForJpeg(ByteBuf jpeg, VideoDar dar) {
        BasicJpegMetadata metadata = new BasicJpegMetadata();
        JpegParser parser = new JpegParser(metadata, null);
        for (ByteBuffer bb : jpeg.slice().nioBuffers()) {
            parser.parse(bb.slice());
        }
        
        Dimension size = null;
        if (metadata.getWidth() > 0 && metadata.getHeight() > 0) {
           size = new Dimension(metadata.getWidth(), metadata.getHeight());
        }


        VideoStreamMetadata vsm = new VideoStreamMetadata(Codec.JPEG, size, dar, 1.0, null);
        vsm.setPixelFormat(metadata.getPixelFormat(), metadata.getRange());
        return vsm;
    }
}
