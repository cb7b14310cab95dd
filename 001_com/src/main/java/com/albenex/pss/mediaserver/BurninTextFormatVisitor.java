/*
 * Declares one callback per kind of BurninTextFormat formatter, so code that handles a format gets
 * type-specific behaviour without casts or instanceof checks. Implementations are handed to
 * BurninTextFormat.accept, as BurninTextFormatString does when turning a format back into tag
 * text.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.BurninTextFormat.Constant;
import com.albenex.pss.mediaserver.BurninTextFormat.DateTime;
import com.albenex.pss.mediaserver.BurninTextFormat.DeviceDid;
import com.albenex.pss.mediaserver.BurninTextFormat.DeviceName;
import com.albenex.pss.mediaserver.BurninTextFormat.DeviceSerial;
import com.albenex.pss.mediaserver.BurninTextFormat.FrameCounter;
import com.albenex.pss.mediaserver.BurninTextFormat.Gps;
import com.albenex.pss.mediaserver.BurninTextFormat.JsonBooleanFormatter;
import com.albenex.pss.mediaserver.BurninTextFormat.JsonNumberFormatter;
import com.albenex.pss.mediaserver.BurninTextFormat.JsonTextFormatter;
import com.albenex.pss.mediaserver.BurninTextFormat.OperatorName;
import com.albenex.pss.mediaserver.BurninTextFormat.PrerecordingIndicator;
import com.albenex.pss.mediaserver.BurninTextFormat.TimeZone;

/**
 * Adding a formatter kind means adding a method here, and every implementation, including
 * FormatStringBuilder, must then provide it.
 */
public interface BurninTextFormatVisitor {
	/**
	 * Constant carries literal text; each implementation decides for itself whether to escape,
	 * merge or trim it.
	 */
	void visitConstant(Constant constant);
	void visitDeviceSerial(DeviceSerial serial);
	void visitDeviceName(DeviceName name);
	void visitDeviceDid(DeviceDid did);
	void visitDateTime(DateTime dt);
	void visitTimeZone(TimeZone tz);
	void visitPrerecordingIndicator(PrerecordingIndicator pr);
	void visitFrameCounter(FrameCounter fc);
	void visitRecordingTime(BurninTextFormat.RecordingTime rect);
	void visitOperatorName(OperatorName op);
	void visitGps(Gps gps);
	void visitBatteryLevel(BurninTextFormat.BatteryLevel batteryLevel);
	void visitJsonText(JsonTextFormatter text);
	void visitJsonBoolean(JsonBooleanFormatter bool);
	void visitJsonNumber(JsonNumberFormatter number);
}
