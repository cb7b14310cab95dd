/*
 * An event that carries a name and a numeric position.
 */
package com.albenex.pss.uifsm;

public class ExternalEvent implements Event {
    public String name;
    public Integer position;

    protected ExternalEvent() {
    }

    public ExternalEvent(String name, int position) {
        this.name = name;
        this.position = position;
    }

    public ExternalEvent(Enum<?> event) {
        // An enum constant supplies its name and ordinal. For example, the third constant gets
        // position 2.
        this(event.name(), event.ordinal());
    }

    @Override
    public String name() {
        return name;
    }
}
