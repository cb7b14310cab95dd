/*
 * Gson data holder for the parameters of an audio back stream; annotated fields map to snake_case
 * JSON keys, and every field is a nullable wrapper.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.google.gson.annotations.SerializedName;

public class AudioBackStreamStartDto {
    public Integer idx;

    public String type;

    @SerializedName("encoding_idx")
    public Integer encodingIdx;

    public String codec;

    public Integer channels;

    @SerializedName("sample_rate")
    public Integer sampleRate;

    @SerializedName("sample_bits")
    public Integer sampleBits;

    public Integer timebase;

}
