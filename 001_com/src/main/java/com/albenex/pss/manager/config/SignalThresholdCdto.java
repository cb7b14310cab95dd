/*
 * Defines a signal threshold that can be enabled, given as a signal percentage and a time in
 * seconds, under one-letter JSON keys; the constructor stores the values as given.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

public class SignalThresholdCdto {
	
	@SerializedName(value = "e")
	public boolean enabled;	
	@SerializedName(value = "p")
	public int signalPercent;
	@SerializedName(value = "t")
	public int timeS;


    public SignalThresholdCdto (){
    	// default constructor
    }


    public SignalThresholdCdto (boolean enabled, int signalPercent, int timeS){
        this.enabled = enabled;
        this.signalPercent = signalPercent;
        this.timeS = timeS;
    }
}
