/*
 * Lists optical disc types, each pairing a display label, returned by toString, with a numeric
 * capacity read through getCapacity; the enum gives that capacity no unit.
 */
package com.albenex.pss.manager.ui.export;

public enum OpticalDisc {
    
    DVDR("DVD±R", 4.7),
    DVDRW("DVD±RW", 4.7),
    DVDRDL("DVD±R DL", 8.55),
    DVDRAM("DVD-RAM", 4.7),
    DVDRAMDL("DVD-RAM DL", 9.4),
    MINIDVD("MiniDVD", 1.46),
    MINIDVDDL("MiniDVD DL", 2.66)
    ;
    
    private double capacity;
    
    private String name;
    
    OpticalDisc(String name, double capacity) {
        this.name = name;
        this.capacity = capacity;
    }
    
    /**
     * Returns the capacity fixed by the constant's declaration, for example 8.55 for DVDRDL.
     */
    public double getCapacity() {
        return capacity;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
}
