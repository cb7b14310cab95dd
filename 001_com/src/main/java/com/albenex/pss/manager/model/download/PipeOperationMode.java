/*
 * Names two operating modes, MANAGED and AUTONOMOUS, for processing pipes.
 */
package com.albenex.pss.manager.model.download;

public enum PipeOperationMode {
    MANAGED,
    AUTONOMOUS
}
