/*
 * Names a UI state-machine action by its function string. SimpleActions holds shared instances,
 * and the protected constructor limits new kinds to subclasses and this package.
 */
package com.albenex.pss.uifsm;

public class Action {
    
    public static class SimpleActions {
        public static Action CANCEL_TIMER = new Action("cancel_timer");
        public static Action SHUTDOWN = new Action("shutdown_requested");
        public static Action START_PAIRING = new Action("start_pairing");
        public static Action START_CONNECTING = new Action("start_connecting");
        public static Action CANCEL_PAIRING_REQUIREMENT = new Action("cancel_pairing_requirement");
    }

    public String function;

    protected Action(String functionName) {
        this.function = functionName;
    }

    public String functionName() {
        return function;
    }
}
