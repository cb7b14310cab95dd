/*
 * Value key that pairs a hardware revision string with a list of extra revision strings; two keys
 * are equal, and hash alike, exactly when both fields are equal or both are null.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import java.util.List;

public class DcImageCacheKey {
	private final String hwRevision;
	/**
	 * Held as passed, not copied, so changing the list after the key is stored in a hash map would
	 * change its hash code; list equality is order-sensitive.
	 */
	private final List<String> upgradeExtraHwRevs;

	public DcImageCacheKey(String hwRevision, List<String> upgradeExtraHwRevs) {
		this.hwRevision = hwRevision;
		this.upgradeExtraHwRevs = upgradeExtraHwRevs;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hwRevision == null) ? 0 : hwRevision.hashCode());
		result = prime * result + ((upgradeExtraHwRevs == null) ? 0 : upgradeExtraHwRevs.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DcImageCacheKey other = (DcImageCacheKey) obj;
		if (hwRevision == null) {
			if (other.hwRevision != null)
				return false;
		} else if (!hwRevision.equals(other.hwRevision))
			return false;
		if (upgradeExtraHwRevs == null) {
			if (other.upgradeExtraHwRevs != null)
				return false;
		} else if (!upgradeExtraHwRevs.equals(other.upgradeExtraHwRevs))
			return false;
		return true;
	}

}
