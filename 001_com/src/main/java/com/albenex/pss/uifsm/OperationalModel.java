package com.albenex.pss.uifsm;

/**
 * Each operational model represents a significant function that the user interacts with, such as
 * "RECORDING" or "BOOKMARKING".
 */
public class OperationalModel extends BaseModel {

    public String name;

    protected OperationalModel() {}
    
    public OperationalModel(String name)
    {
        this.name = name;
    }

    /**
     * Deep-copies states and arcs with their own copy constructors, so edits to the copy leave the
     * source untouched.
     */
    public OperationalModel(OperationalModel other)
    {
        this.name = other.name;
        
        // Adds to the states and arcs lists set up by BaseModel; this relies on them being
        // non-null after the superclass constructor.
        for (State s : other.states)
            states.add(new State(s));
        
        for (Transition t : other.arcs)
            arcs.add(new Transition(t));
    }
    
}
