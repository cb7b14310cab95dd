/*
 * Describes a burn-in layout as an ordered list of typed elements. TEXT, DEVICE, DATETIME,
 * FRAMECOUNTER and TIMING are the type tags, and text holds either literal text or a date format.
 */
package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.i18n.UiBundle;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamRecordingBurninConfig {
	public static final String TEXT = "text";
	public static final String DEVICE = "device";
	public static final String DATETIME = "datetime";
	public static final String FRAMECOUNTER = "frame";
	public static final String TIMING = "timing";

	public static class IvrBurninElement {
		public String type;
		public String text;
	}

	public boolean disable;
	/**
	 * This is null on a new instance, and the add methods need it set first, as createDefault
	 * does.
	 */
	public List<IvrBurninElement> elements;

	public void addSpace() {
		IvrBurninElement be = new IvrBurninElement();
		be.type = TEXT;
		be.text = " ";
		elements.add(be);
	}

	public void addElement(String type) {
		IvrBurninElement be = new IvrBurninElement();
		be.type = type;
		elements.add(be);
	}

	public void addDatetime(String formatString) {
		IvrBurninElement be = new IvrBurninElement();
		be.type = DATETIME;
		be.text = formatString;
		elements.add(be);
	}

	/**
	 * forStatus gives an empty list. Otherwise the list has five elements: device, space, the
	 * localized datetime format, space, and frame counter.
	 */
	public static LiveStreamRecordingBurninConfig createDefault(UiBundle.Accessor uiBundle, boolean forStatus) {
		LiveStreamRecordingBurninConfig r = new LiveStreamRecordingBurninConfig();
		r.elements = new ArrayList<>();
		if (forStatus) {
			// status configuration keeps an empty element list
		} else {
			r.addElement(DEVICE);
			r.addSpace();
			r.addDatetime(uiBundle.getString(UiBundle.Key.LiveStreamRecordingBurninDateFormat));
			r.addSpace();
			r.addElement(FRAMECOUNTER);
		}
		return r;
	}
}
