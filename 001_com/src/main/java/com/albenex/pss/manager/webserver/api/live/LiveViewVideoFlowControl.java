/*
 * Adds a slot-taking step to flow control for video, spending the shared window counter one frame
 * at a time.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

abstract class LiveViewVideoFlowControl extends LiveViewFlowControl {
	
	LiveViewVideoFlowControl(int maxWindow, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame, Consumer<RtspFrameMeta> dropFrame) {
		super(maxWindow, sendFrame, dropFrame);
	}
	
	/**
	 * Each successful call lowers window by one; at zero it returns false without changing
	 * anything, so this method never drives window negative.
	 */
	boolean obtainWindowSlot() {
		if (window > 0) {
			window--;
			return true;
		} else {
			return false;
		}
	}
}
