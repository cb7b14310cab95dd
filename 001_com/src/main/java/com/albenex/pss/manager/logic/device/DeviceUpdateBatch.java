/*
 * Batch scope that can be used in try-with-resources; close overrides AutoCloseable without
 * declaring a checked exception.
 */
package com.albenex.pss.manager.logic.device;

public interface DeviceUpdateBatch extends AutoCloseable {
    @Override
    public void close();
}
