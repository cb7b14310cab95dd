/*
 * Models a handler box whose component type, handler type and name can be parsed or set before
 * writing. Getters parse the content lazily on first use. getContentSize and getContent must agree
 * on the layout: version and flags, two four-character codes, three reserved 32-bit words, then
 * the name with an optional zero byte.
 */
package com.albenex.pss.util.mp4;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.Utf8;
import com.coremedia.iso.boxes.HandlerBox;

import java.nio.ByteBuffer;

/**
 * Replacement for HandlerBox that allows the component type, handler type and
 * name to be set.
 * 
 */
public class MyHandlerBox extends HandlerBox {
	private String componentType;
	private String handlerType;
	private String name = null;
	private long preDefined1;
	private long preDefined2;
	private long preDefined3;
	private boolean zeroTerm = true;

	@Override
	public String getHandlerType() {
		if (!isParsed()) {
			parseDetails();
		}
		return handlerType;
	}
	
	public void setName(String name) {
		setName(name, true);
	}

	/**
	 * With zeroTerm false, the stored name gets one leading char holding its length: "Video"
	 * becomes a char of value 5 followed by Video, and no trailing zero is written. With zeroTerm
	 * true, the name is kept as given and a zero byte is appended on write.
	 */
	public void setName(String name, boolean zeroTerm) {
		// need to emulate the prefix byte of quicktime track names
		this.name = zeroTerm ? name :
			new String(new char[] { (char) name.length() }) + name;
		this.zeroTerm = zeroTerm;
	}
	
	public void setHandlerType(String handlerType) {
		this.handlerType = handlerType;
	}
	
	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public String getComponentType() {
		if (!isParsed()) {
			parseDetails();
		}
		return componentType;
	}

	public String getName() {
		if (!isParsed()) {
			parseDetails();
		}
		return name;
	}

	public String getHumanReadableTrackType() {
		if (!isParsed()) {
			parseDetails();
		}
		return (readableTypes.get(handlerType) != null) ? readableTypes.get(handlerType) :
			"Unknown Handler Type";
	}

	protected long getContentSize() {
		if (!isParsed()) {
			parseDetails();
		}
		// The 24 fixed bytes are 4 for version and flags, 4 for each code and 12 for the reserved
		// words. The terminator adds one more, so a zero-terminated name "Sound" gives 24 + 5 + 1
		// = 30.
		return zeroTerm ? 25 + Utf8.utf8StringLengthInBytes(name) : 24 + Utf8.utf8StringLengthInBytes(name);
	}

	public void _parseDetails(ByteBuffer content) {
		parseVersionAndFlags(content);
		componentType = IsoTypeReader.read4cc(content);
		// An all-zero component type is stored as null, which toString shows as <blank>.
		if (componentType.equals("\0\0\0\0")) {
			componentType = null;
		}
		handlerType = IsoTypeReader.read4cc(content);
		preDefined1 = IsoTypeReader.readUInt32(content);
		preDefined2 = IsoTypeReader.readUInt32(content);
		preDefined3 = IsoTypeReader.readUInt32(content);

		if (content.remaining() > 0) {
			name = IsoTypeReader.readString(content, content.remaining());
			// A trailing zero byte is stripped and remembered in zeroTerm so getContent writes it
			// back. A name without one, such as a length-prefixed name, is kept whole so it
			// round-trips unchanged.
			if (name.endsWith("\0")) {
				name = name.substring(0, name.length() - 1);
				zeroTerm = true;
			} else {
				zeroTerm = false;
			}
		} else {
			zeroTerm = false;
		}

	}

	protected void getContent(ByteBuffer byteBuffer) {
		writeVersionAndFlags(byteBuffer);
		byteBuffer.put(IsoFile.fourCCtoBytes(componentType));

		byteBuffer.put(IsoFile.fourCCtoBytes(handlerType));
		IsoTypeWriter.writeUInt32(byteBuffer, preDefined1);
		IsoTypeWriter.writeUInt32(byteBuffer, preDefined2);
		IsoTypeWriter.writeUInt32(byteBuffer, preDefined3);
		if (name != null) {
			byteBuffer.put(Utf8.convert(name));
		}
		if (zeroTerm) {
			byteBuffer.put((byte) 0);
		}
	}

	@Override
	public String toString() {
		return "HandlerBox[componentType=" + 
				(getComponentType() == null ? "<blank>" : getComponentType()) 
				+ ";handlerType=" + getHandlerType() + ";name=" + getName() + "]";
	}
}
