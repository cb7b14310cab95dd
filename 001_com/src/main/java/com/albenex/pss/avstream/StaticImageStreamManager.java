/*
 * Hands out one CachingStaticImageAvStream per message text, all built from the same image. The
 * streams are created on first request and kept until shutdown closes them.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

public class StaticImageStreamManager {
    private ScheduledExecutorService executor;
    private CodecManager codecManager;
    private StaticImageWithMetadata image;
    private HashMap<String, CachingStaticImageAvStream> streamByMessage = new HashMap<>();
    
    public StaticImageStreamManager(ScheduledExecutorService executor, CodecManager codecManager, StaticImageWithMetadata image) {
        assert(codecManager != null);
        this.executor = executor;
        this.codecManager = codecManager;
        this.image = image;
    }
    
    public void shutdown() {
        for (CachingStaticImageAvStream s : streamByMessage.values()) {
            s.shutdown();
        }
        streamByMessage.clear();
    }
    
    /**
     * A null or empty message is normalised to "", so such requests share the "nomsg" stream;
     * streamMeta is used only when the stream is first created.
     */
    public synchronized AvStream getStaticImageStream(String message, AvStreamMetadata streamMeta) {
        if (StringUtil.isEmpty(message)) {
            message = "";
        }
        CachingStaticImageAvStream s = streamByMessage.get(message);
        if (s == null) {
            streamByMessage.put(message, s = new CachingStaticImageAvStream(executor, codecManager, StringUtil.isEmpty(message) ?  "nomsg" : "msg-" + message, image, message, streamMeta));
        }
        return s;
    }
}
