/*
 * Kinds of sub-image an image can contain; isFinal holds only for bootstrap and legacy, and four
 * kinds report upgrade-status support.
 */
package com.albenex.pss.manager.model.deviceImages;

public enum ImageType {
	legacy, recovery, filesystem, bootstrap, test, avr, monitor, stage1, upgrade, fex, efi, pkg, script, kernel, dt,
	initramfs, android, uimage, fingerprints, signature, predownload;

    public boolean isFinal() {
        return this==bootstrap || this==legacy;
    }
    
    public boolean isUpgradeStatusSupported() {
        return this==recovery || this==filesystem || this==bootstrap || this==android;
    }
}
