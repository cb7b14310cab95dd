/*
 * FORGOTTEN_ELSEWHERE answers true to both checks, and VISIBLE answers false to both.
 */
package com.albenex.pss.manager.model;

public enum DeviceDeleted {

    VISIBLE, FORGOTTEN, ELSEWHERE, FORGOTTEN_ELSEWHERE;

    public boolean isForgotten() {
        return this == FORGOTTEN || this == FORGOTTEN_ELSEWHERE;
    }

    public boolean isElsewhere() {
        return this == ELSEWHERE || this == FORGOTTEN_ELSEWHERE;
    }

}
