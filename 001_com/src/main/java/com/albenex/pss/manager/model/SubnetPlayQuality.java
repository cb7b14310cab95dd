/*
 * Immutable pair of a subnet matcher and the play quality to use for addresses inside it; there
 * are no setters after construction.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.util.SubnetMatcher;

public class SubnetPlayQuality {
	private SubnetMatcher subnets;
	private PlayQuality quality;
	
	public SubnetPlayQuality(SubnetMatcher subnets, PlayQuality quality) {
		this.subnets = subnets;
		this.quality = quality;
	}

	public SubnetMatcher getSubnets() { return subnets; }

	public PlayQuality getQuality() { return quality; }
}
