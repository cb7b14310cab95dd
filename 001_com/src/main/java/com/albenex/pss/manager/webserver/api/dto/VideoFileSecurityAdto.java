/*
 * Carries a video file's access settings: owner, restricted flag and share list when reading from
 * a file, and lists of users to add or remove for a POST. Each constructor fills one aspect and
 * leaves the others at null or false, so an instance built that way describes only that aspect.
 * Because isRestricted is a Boolean, "not given" (null) stays distinct from false.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "VideoFileSecurityAdto")
public class VideoFileSecurityAdto {

    @Schema(implementation = UserNameAdto.class, description = "Owner of the video file")
    public UserNameAdto owner;
    @Schema(description = "Is the video restricted")
    public Boolean isRestricted;
    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "List of users who have access to view this video"))
    public List<UserNameAdto> sharedWith;
    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "List of users to give viewing access to. Only used in POST"))
    public List<UserNameAdto> addSharedWith;
    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "List of users to remove viewing access to. Only used in POST"))
    public List<UserNameAdto> removeSharedWith;
    @Schema(description = "Does this contain the full video")
    public boolean wholeRecording;

    /**
     * No-argument constructor so JAXB can create the object before filling its fields.
     */
    protected VideoFileSecurityAdto() {
    }

    /**
     * Copies the owner (left null when the file has none) and the restricted flag, and adds one
     * entry for each key of the shares map. The add and remove lists and wholeRecording stay
     * unset.
     */
    public VideoFileSecurityAdto(VideoFile videoFile) {
        if (videoFile.getOwner() != null) {
            this.owner = new UserNameAdto(videoFile.getOwner());
        }
        this.isRestricted = videoFile.isRestricted();
        this.sharedWith = new ArrayList<>(videoFile.getShares().size());
        for (PssUserOrGroup shareUser : videoFile.getShares().keySet()) {
            sharedWith.add(new UserNameAdto(shareUser));
        }
    }

    public VideoFileSecurityAdto(UserNameAdto owner) {
        this.owner = owner;
    }

    public VideoFileSecurityAdto(boolean isRestricted) {
        this.isRestricted = isRestricted;
    }

    public VideoFileSecurityAdto(List<UserNameAdto> sharedWith) {
        this.sharedWith = sharedWith;
    }

    /**
     * Both lists are stored by reference as passed, and owner, isRestricted and sharedWith remain
     * null.
     */
    public VideoFileSecurityAdto(List<UserNameAdto> addSharedWith, List<UserNameAdto> removeSharedWith) {
        this.addSharedWith = addSharedWith;
        this.removeSharedWith = removeSharedWith;
    }
}
