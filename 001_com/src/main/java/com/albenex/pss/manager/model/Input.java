/*
 * Represents a video input as an integer codec setting whose value is the input id. It maps the
 * two known ids to a device capability and to a short codec-override string. forInt hands out two
 * shared instances, while the public constructor can build an input for any id; for such an id the
 * lookups return null.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.DeviceCapability;

/**
 * Defines a video input: either the external camera or the internal sensor.
 */
public class Input extends CodecSetting.IntegerCodecSetting
{

    private static final long serialVersionUID = 1L;

    protected final static String AUTO_SELECT = "0";

    protected final static int INPUT_ID_EXTERNAL_CAMERA = 1;
    protected final static int INPUT_ID_INTERNAL_SENSOR = 2;

    private final static Input EXTERNAL_CAMERA = new Input(INPUT_ID_EXTERNAL_CAMERA);
    private final static Input INTERNAL_SENSOR = new Input(INPUT_ID_INTERNAL_SENSOR);

    public final static Input[] ALL = new Input[] { EXTERNAL_CAMERA, INTERNAL_SENSOR };

    public Input(int inputId)
    {
        super(inputId);
    }

    public int getInputId()
    {
        // value is the int held by the inherited IntegerCodecSetting.
        return value;
    }

    public DeviceCapability getCapability()
    {
        switch (value)
        {
            case INPUT_ID_EXTERNAL_CAMERA:
                return DeviceCapability.vinput_external_camera;
            case INPUT_ID_INTERNAL_SENSOR:
                return DeviceCapability.vinput_internal_sensor;
            default:
                return null;
        }
    }

    /**
     * Returns null for a null argument or for any id other than the two known ones. Known ids
     * always get the same shared instance.
     */
    public static Input forInt(Integer value)
    {
        if (value != null)
            switch (value)
            {
                case INPUT_ID_EXTERNAL_CAMERA:
                    return EXTERNAL_CAMERA;
                case INPUT_ID_INTERNAL_SENSOR:
                    return INTERNAL_SENSOR;
            }
        return null;
    }

    public String getCodecOverrideMatchingString()
    {
        switch (value)
        {
            case INPUT_ID_EXTERNAL_CAMERA:
                return "ext";
            case INPUT_ID_INTERNAL_SENSOR:
                return "int";
            default:
                return null;
        }
    }
}
