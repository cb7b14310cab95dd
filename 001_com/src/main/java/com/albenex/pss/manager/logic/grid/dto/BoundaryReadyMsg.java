package com.albenex.pss.manager.logic.grid.dto;

/**
 * Distributed Message sent from a Grid Boundary Service to Core telling the core it is
 * ready for work.
 */
public class BoundaryReadyMsg extends WorkerReadyMsg {

    public BoundaryReadyMsg() {
    }

    @Override
    public String toString() {
        // Only the hardware-acceleration fields taken from WorkerReadyMsg are shown.
        return  String.format("BoundaryReadyMsg [usingHwAccel=%s, errorHwAccel=%s]", usingHwAccel, errorHwAccel);
    }
}
