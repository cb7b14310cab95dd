/*
 * Manifest item that groups videos, generic files and pictures. Each list stays null until its
 * first add call creates it, and entries keep the order they were added in.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

import java.util.ArrayList;
import java.util.List;

public class Group extends Item {
	public List<VideoFile> videos;

	public List<GenericFile> genericFiles;

	public List<Picture> pictures;

	public void addVideo(VideoFile videoFile) {
		if (videos == null) videos = new ArrayList<>();
		videos.add(videoFile);
	}

	public void addGenericFile(GenericFile genericFile) {
		if (genericFiles == null) genericFiles = new ArrayList<>();
		genericFiles.add(genericFile);
	}

	public void addPicture(Picture picture) {
		if (pictures == null) pictures = new ArrayList<>();
		pictures.add(picture);
	}
}
