/*
 * Holds the hardware UI layout as a single string; ConfigFactory.hardwareFromParams builds it.
 */
package com.albenex.pss.manager.config;

public class PssHardwareCdto {

    public String uiLayout;

    public PssHardwareCdto() {
    	// default constructor
    }

    public PssHardwareCdto(String uiLayout) {
        this.uiLayout = uiLayout;
    }
}
