/*
 * Reports firmware upgrade progress: the current stage, a percent value and the id of the running
 * image.
 */
package com.albenex.devAgent.impl.dto;

@SuppressWarnings("unused")
public class ExternalAgentUpgradeStatusDto {
    public UpgradeState state;
    public int percent;
    public String runningImgId;

    public enum UpgradeState {
        awaiting_recovery_image,
        fetching_filesystem_archive,
        checking_filesystem_archive,
        writing_filesystem,
        booting_bootstrap_image,
    }
}
