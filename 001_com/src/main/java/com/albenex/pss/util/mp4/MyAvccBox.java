package com.albenex.pss.util.mp4;

import com.coremedia.iso.boxes.UnknownBox;
import com.albenex.pss.util.IoUtil;

import java.nio.ByteBuffer;

/**
 * MP4 AvcC (AVC parameters) box implementation. mp4parser doesn't have access to these fields, so
 * we need to treat them as unparsed bytes
 */
public class MyAvccBox extends UnknownBox {
    public MyAvccBox() {
        super("avcC");
    }

    public MyAvccBox(ByteBuffer bb) {
        this();
        super.setData(bb);
    }

    public int getDataSize() {
        // rewind() makes the size cover the whole payload whatever the buffer's current position.
        return getData().rewind().remaining();
    }

    public byte[] getBytes() {
        // Copies the whole payload from its start.
        return IoUtil.toByteArray(getData().rewind());
    }
}
