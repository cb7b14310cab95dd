/*
 * An event needs only a name, so any lambda that returns a string can serve as one.
 */
package com.albenex.pss.uifsm;

@FunctionalInterface
public interface Event {
    String name();
}
