/*
 * Chooses a play quality for a client address by testing the stored subnet rules in list order.
 * The list is held by reference, not copied.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.stream.Collectors;

public class SubnetPlayQualityMatcher {
	private List<SubnetPlayQuality> subnetPlayQualityList;

	public SubnetPlayQualityMatcher(List<SubnetPlayQuality> subnetQualityList) {
		this.subnetPlayQualityList = subnetQualityList;
	}
	
	public PlayQuality getPlayQuality(String addr) {
		PlayQuality quality = null;
		// The first matching rule wins, so list order sets priority. The result is null when no
		// rule matches or the list is empty.
		for (SubnetPlayQuality subnetQuality : subnetPlayQualityList) {
			if (subnetQuality.getSubnets().matches(addr)) {
				quality = subnetQuality.getQuality();
				break;
			}
		}
		return quality;
	}

	@Override
	public String toString() {
		// Renders each rule as the subnet's init-setting text, then "=", then the quality's
		// ordinal. The number therefore depends on the declaration order of PlayQuality.
		return StringUtil.cList(subnetPlayQualityList.stream()
						.map(spq -> spq.getSubnets().toInitSettingString() + "=" + spq.getQuality().ordinal())
						.collect(Collectors.toList()));
	}
}
