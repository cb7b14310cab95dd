package com.albenex.pss.manager.logic.download.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler.BatchWrapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class SchedulerResourceTest {

    @Test
    void loweredLimitEvictsTheWeakestBatchWhenItsReleaseIsEnough() {
        // the capacity change is handed to an executor that does nothing, so only the resource acts
        PrioritisedScheduler scheduler = new PrioritisedScheduler(task -> {});
        RateLimitSchedulerResource resource = new RateLimitSchedulerResource(scheduler, 100);
        BatchWrapper weak = scheduler.new BatchWrapper(null, scheduler);
        weak.bwRequired = 60;
        BatchWrapper strong = scheduler.new BatchWrapper(null, scheduler);
        strong.bwRequired = 30;
        strong.priority = 1;
        resource.add(weak, null);
        resource.add(strong, null);

        // 90 in use against 50: releasing the weaker batch alone brings it within the limit
        resource.setRateLimit(50);

        assertEquals(List.of(weak), resource.evictUntilWithinCapacity());
    }
}
