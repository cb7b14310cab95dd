/*
 * Process-wide memory cache of per-file parsing results, keyed by file name plus a suffix naming
 * the kind of data, with one typed getter and putter per kind. Values are held through soft
 * references, so the garbage collector may drop any entry, and a getter can return null even after
 * a put. get and put synchronize on the class, and each getter casts whatever its key maps to.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.util.dash.DashManifest;
import com.googlecode.mp4parser.boxes.threegpp26244.SegmentIndexBox;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;

public class VideoFileIndexCache {
	
	private static HashMap<String, SoftReference<Object>> cache = new HashMap<String, SoftReference<Object>>();

	public static void unitTest_clear(){
		cache.clear();
	}
	
	public static VideoFileIndexes getIndexes(String fileName){
		return (VideoFileIndexes) get(fileName + "|vi");
	}

	public static void putIndexes(String fileName, VideoFileIndexes indexes){
		put(fileName + "|vi", indexes);
	}

	public static DashManifest.MediaPresentationDescription getManifest(String fileName){
		return (DashManifest.MediaPresentationDescription) get(fileName + "|dm");
	}

	public static void putManifest(String fileName, DashManifest.MediaPresentationDescription dm){
		put(fileName + "|dm", dm);
	}
	
	public static VideoStreamMetadata getVideoStreamMetadata(String fileName){
		return (VideoStreamMetadata) get(fileName + "|vsm");
	}

	public static void putVideoStreamMetadata(String fileName, VideoStreamMetadata meta){
		put(fileName + "|vsm", meta);
	}

	public static AudioStreamMetadata getAudioStreamMetadata(String fileName){
		return (AudioStreamMetadata) get(fileName + "|asm");
	}

	public static void putAudioStreamMetadata(String fileName, AudioStreamMetadata meta){
		put(fileName + "|asm", meta);
	}

	public static SegmentIndexBox getSegmentIndex(String fileName) {
		return (SegmentIndexBox) get(fileName + "|sib");
	}

	public static void putSegmentIndex(String fileName, SegmentIndexBox sib) {
		put(fileName + "|sib", sib);
	}

    /**
     * The check and the create happen under one lock, so concurrent callers for the same file get
     * the same index. Once the collector reclaims it, the next call makes a fresh empty one.
     */
    public static synchronized Mp3FileIndex getMp3(String fileName) {
        Mp3FileIndex index = (Mp3FileIndex) get(fileName + "|mp3");
        if (index == null){
            index = new Mp3FileIndex();
            put(fileName + "|mp3", index);
        }
        return index;
    }

	public static synchronized VttFileIndex getVtt(String fileName) {
		VttFileIndex index = (VttFileIndex) get(fileName + "|vtt");
		if (index == null){
			index = new VttFileIndex();
			put(fileName + "|vtt", index);
		}
		return index;
	}

	public static void putStreamSize(String fileName, Long size){
		put(fileName + "|sz", size);
	}
	
	public static Long getStreamSize(String fileName){
		return (Long) get(fileName + "|sz");
	}
	
	private static synchronized Object get(String fileName){
		SoftReference<Object> ref = cache.get(fileName);
		if (ref == null){
			return null;
		} else {
			Object index = ref.get();
			// A cleared reference is removed as soon as a lookup sees it.
			if (index == null){
				cache.remove(fileName);
			}
			return index;
		}
	}
	
	/**
	 * Grows by 2 on each put; once it reaches the larger of the map size and 100, all cleared
	 * entries are swept out and it resets. Under 100 entries this sweeps every 50 puts; at 400
	 * entries, every 200.
	 */
	private static int garbagePressure = 0;

	private static synchronized void put(String fileName, Object index){
		garbagePressure += 2;
		if (garbagePressure >= Math.max(cache.size(), 100)){
			for (Iterator<SoftReference<Object>> it = cache.values().iterator(); it.hasNext();){
				if (it.next().get() == null){
					it.remove();
				}
			}
			garbagePressure = 0;
		}
		cache.put(fileName, new SoftReference<Object>(index));
	}
	
}
