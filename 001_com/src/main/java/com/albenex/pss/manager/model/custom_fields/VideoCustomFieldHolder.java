/*
 * Extends CustomFieldHolder with getter-only accessors for a video item: its device and operator,
 * codecs, frame size, duration, start and download times, names, recording identifier, media type,
 * and local, availability and bookmark flags.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

import java.util.Date;
import java.util.UUID;

public interface VideoCustomFieldHolder extends CustomFieldHolder {			
	boolean isLocal();
	VideoFileMediaType getMediaType();
	Device getDevice();
	PssUserOrGroup getOperator();
	int getVideoCodec();
	int getAudioCodec();
	String getUrn();
	int getFrameWidth();
	int getFrameHeight();
	double getDurationInSeconds();
	Date getStartTimeStamp();
	Date getDownloadTimeStamp();
	String getName();
	String getOriginalName();
	UUID getRecordingIdentifier();
	boolean isAvailable();
	boolean isBookmarked();
}
