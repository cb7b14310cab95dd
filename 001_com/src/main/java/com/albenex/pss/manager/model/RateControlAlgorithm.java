/*
 * Five fixed rate-control modes, each an integer codec setting with a code from 1 to 5 and a
 * label. forInt maps a code back to its shared constant, and makes a new unnamed instance for any
 * other code.
 */
package com.albenex.pss.manager.model;

public class RateControlAlgorithm
    extends CodecSetting.IntegerCodecSetting
{
    private static final long serialVersionUID = 1L;

    public static final RateControlAlgorithm NONE = new RateControlAlgorithm(1, "None");

    public static final RateControlAlgorithm CBR = new RateControlAlgorithm(2, "CBR");

    public static final RateControlAlgorithm CVBR = new RateControlAlgorithm(3, "CVBR");

    public static final RateControlAlgorithm VBR = new RateControlAlgorithm(4, "VBR");

    public static final RateControlAlgorithm LBR = new RateControlAlgorithm(5, "LBR");

    /**
     * Lists the constants in code order, 1 to 5.
     */
    public static final RateControlAlgorithm[] ALL = {
        NONE, CBR, CVBR, VBR, LBR
    };

    public RateControlAlgorithm(int value, String description)
    {
        super(value, description);
    }

    public static RateControlAlgorithm forInt(int value)
    {
        RateControlAlgorithm algo;

        // For example, forInt(3) returns CVBR. forInt(9) returns a new instance with value 9 and a
        // null description, not one of the constants in ALL.
        switch (value)
        {
            case 1:
                algo = NONE;
                break;
            case 2:
                algo = CBR;
                break;
            case 3:
                algo = CVBR;
                break;
            case 4:
                algo = VBR;
                break;
            case 5:
                algo = LBR;
                break;
            default:
                return new RateControlAlgorithm(value, null);
        }

        // Checks that the switch and the constant's value agree. It runs only when assertions are
        // enabled.
        assert algo.value == value;
        return algo;
    }
}
