package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.SimpleTransformMatrix;

/** extra metadata sent at start of av streams. */
public class AvStreamMetadata {
	/** should the stream be ignored and shown as grey bluescreen? */
	public boolean bluescreen;

	/** if we're able, this is the rotation of the whole image. */
	public SimpleTransformMatrix transform;

	public AvStreamMetadata(boolean bluescreen, SimpleTransformMatrix transform) {
		this.bluescreen = bluescreen;
		// A null transform is stored as IDENT, so transform is never null and compares by identity
		// in isVideoAcceptable.
		this.transform = transform==null ? SimpleTransformMatrix.IDENT : transform;
	}
}
