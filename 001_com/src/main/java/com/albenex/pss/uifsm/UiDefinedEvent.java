package com.albenex.pss.uifsm;

import java.util.Objects;

/**
 * An event that a UI model defines itself (sent or posted by its actions, or a transition's
 * trigger), as opposed to a system or external event. Events with the same name are equal.
 */
public class UiDefinedEvent implements Event {
    public String name;

    /**
     * Leaves name null. Such events are all equal to each other and hash to 0.
     */
    protected UiDefinedEvent() {
    }

    public UiDefinedEvent(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the name only. name is public and mutable, so renaming an event already
        // held in a hash set makes it unreachable there.
        return o instanceof UiDefinedEvent && Objects.equals(name, ((UiDefinedEvent) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
