/*
 * Callback for QBoxStreamReader: one call per parsed qbox, then one finish call carrying an error
 * or null.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.qbox.QBox;

public interface QBoxStreamReceiver {
	void receiveQbox(QBox qbox);
	void qboxStreamFinished(String error);
}
