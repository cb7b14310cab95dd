/*
 * Resource with no scheduler and capacity -1, so canAdd always refuses and any batch needing it
 * stays blocked.
 */
package com.albenex.pss.manager.logic.download.scheduler;

public class BlockedSchedulerResource extends SchedulerResource {

	public BlockedSchedulerResource() {
		super(null, -1);
	}
}
