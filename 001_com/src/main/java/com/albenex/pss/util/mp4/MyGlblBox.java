package com.albenex.pss.util.mp4;

import com.coremedia.iso.boxes.UnknownBox;
import com.albenex.pss.util.IoUtil;

/**
 * MP4 glbl (codec global header) box implementation. mp4parser doesn't have access to these
 * fields, so we need to treat them as unparsed bytes
 */
public class MyGlblBox extends UnknownBox {
    public MyGlblBox() {
        super("glbl");
    }

    public byte[] getBytes() {
        // Copies the whole global header payload from its start, whatever the read position.
        return IoUtil.toByteArray(getData().rewind());
    }
}
