/*
 * A sample size box whose sample count callers can set directly.
 */
package com.coremedia.iso.boxes;

public class SampleSizeBoxFixed extends SampleSizeBox {

    public SampleSizeBoxFixed() {
        super();
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }
}
