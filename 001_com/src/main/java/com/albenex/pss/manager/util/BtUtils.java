/*
 * Turns an array of Bluetooth service UUID strings into one comma-separated list of readable
 * names. Each string must match the textual 8-4-4-4-12 hex form and be built on the Bluetooth base
 * UUID with a 16-bit short value; any other string is dropped. Each short value is then looked up
 * in a fixed table of names, or shown as four hex digits when it is not in the table. The class
 * holds no state beyond the compiled pattern, and every method is static.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BtUtils {
    /**
     * Five capture groups, one for each hyphen-separated field. \p{XDigit} accepts both cases of
     * hex, so "0000110B-0000-1000-8000-00805F9B34FB" and its lowercase form both match. Because
     * matches() is used, the whole string must fit the pattern, with no surrounding text.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("(\\p{XDigit}{8})-(\\p{XDigit}{4})-(\\p{XDigit}{4})-(\\p{XDigit}{4})-(\\p{XDigit}{12})");

    /**
     * Returns "" for a null array or when no element gives a description; otherwise the
     * descriptions are joined with ", " in input order. For example,
     * {"0000110a-0000-1000-8000-00805f9b34fb", "not-a-uuid"} gives "AudioSource".
     */
    public static String describeServiceUuids(String[] uuids) {
        if (uuids == null) {
            return "";
        }
        List<String> descs = new ArrayList<>();
        for (String uuid : uuids) {
            String desc = describeServiceUuid(uuid);
            // A null result means the string was not a short-form base UUID. It is skipped, so the
            // output can hold fewer names than the input has elements.
            if (desc != null) {
                descs.add(desc);
            }
        }
        if (descs.isEmpty()) {
            return "";
        }
        return StringUtil.join(descs, ", ");
    }

    /**
     * Returns null unless the string is the base UUID with a short value in the first field. The
     * first field must be at most 0xFFFF, so a 32-bit value such as 00011101 is rejected, and the
     * other four fields must equal the base. For example, "0000110b-0000-1000-8000-00805f9b34fb"
     * gives u1 = 0x110B, which maps to "AudioSink".
     */
    private static String describeServiceUuid(String uuid) {
        Matcher matcher = UUID_PATTERN.matcher(uuid);
        if (matcher.matches()) {
            // The fields are parsed as long because eight hex digits can exceed an int's range and
            // the last field needs 48 bits.
            long u1 = Long.parseLong(matcher.group(1), 16);
            long u2 = Long.parseLong(matcher.group(2), 16);
            long u3 = Long.parseLong(matcher.group(3), 16);
            long u4 = Long.parseLong(matcher.group(4), 16);
            long u5 = Long.parseLong(matcher.group(5), 16);
            if (u1 <= 0xFFFF && u2 == 0 && u3 == 0x1000 && u4 == 0x8000 && u5 == 0x00805F9B34FBL) {
                // The earlier range check keeps u1 within 0..0xFFFF, so the cast to int loses
                // nothing.
                return describeServiceUuid16((int) (u1 & 0xFFFF));
            }
        }
        return null;
    }

    /**
     * Never returns null, so every short-form UUID adds an entry to the joined list, named or not.
     */
    private static String describeServiceUuid16(int uuid16) {
        switch (uuid16) {
        case 0x0001:
            return "SDP";
        case 0x0002:
            return "UDP";
        case 0x0003:
            return "RFCOMM";
        case 0x0004:
            return "TCP";
        case 0x0005:
            return "TCS-BIN";
        case 0x0006:
            return "TCS-AT";
        case 0x0008:
            return "OBEX";
        case 0x0009:
            return "IP";
        case 0x000A:
            return "FTP";
        case 0x000C:
            return "HTTP";
        case 0x000E:
            return "WSP";
        case 0x000F:
            return "BNEP";
        case 0x0010:
            return "UPnP/ESDP";
        case 0x0011:
            return "HIDP";
        case 0x0012:
            return "HardcopyControlChannel";
        case 0x0014:
            return "HardcopyDataChannel";
        case 0x0016:
            return "HardcopyNotification";
        case 0x0017:
            return "AVCTP";
        case 0x0019:
            return "AVDTP";
        case 0x001B:
            return "CMTP";
        case 0x001D:
            return "UDI_C-Plane";

        case 0x0100:
            return "L2CAP";

        case 0x1000:
            return "ServiceDiscoveryServerServiceClassID";
        case 0x1001:
            return "BrowseGroupDescriptorServiceClassID";
        case 0x1002:
            return "PublicBrowseGroup";

        case 0x1101:
            return "SerialPort";
        case 0x1102:
            return "LANAccessUsingPPP";
        case 0x1103:
            return "DUN";
        case 0x1104:
            return "IrMCSync";
        case 0x1105:
            return "OBEXObjectPush";
        case 0x1106:
            return "OBEXFileTransfer";
        case 0x1107:
            return "IrMCSyncCommand";
        case 0x1108:
            return "Headset";
        case 0x1109:
            return "CordlessTelephony";
        case 0x110A:
            return "AudioSource";
        case 0x110B:
            return "AudioSink";
        case 0x110C:
            return "RemoteControlTarget";
        case 0x110D:
            return "AdvancedAudio";
        case 0x110E:
            return "RemoteControl";
        case 0x110F:
            return "VideoConferencing";
        case 0x1110:
            return "Intercom";
        case 0x1111:
            return "Fax";
        case 0x1112:
            return "HeadsetAudioGateway";
        case 0x1113:
            return "WAP";
        case 0x1114:
            return "WAP Client";
        case 0x1115:
            return "PAN/U";
        case 0x1116:
            return "PAN/NAP";
        case 0x1117:
            return "PAN/GN";
        case 0x1118:
            return "DirectPrinting (BPP)";
        case 0x1119:
            return "ReferencePrinting (BPP)";
        case 0x111A:
            return "Imaging (BIP)";
        case 0x111B:
            return "ImagingResponder (BIP)";
        case 0x111C:
            return "ImagingAutomaticArchive (BIP)";
        case 0x111D:
            return "ImagingReferencedObjects (BIP)";
        case 0x111E:
            return "Handsfree";
        case 0x111F:
            return "HandsfreeAudioGateway";
        case 0x1120:
            return "DirectPrintingReferenceObjectsService (BPP)";
        case 0x1121:
            return "ReflectedUI (BPP)";
        case 0x1122:
            return "BasicPrinting (BPP)";
        case 0x1123:
            return "PrintingStatus (BPP)";
        case 0x1124:
            return "HumanInterfaceDeviceService (HID)";
        case 0x1125:
            return "HardcopyCableReplacement (HCR)";
        case 0x1126:
            return "HCR_Print (HCR)";
        case 0x1127:
            return "HCR_Scan (HCR)";
        case 0x1128:
            return "Common ISDN Access (CIP)";
        case 0x1129:
            return "VideoConferencingGW (VCP)";
        case 0x112A:
            return "UDI-MT";
        case 0x112B:
            return "UDI-TA";
        case 0x112C:
            return "Audio/Video";
        case 0x112D:
            return "SIM Access (SAP)";
        case 0x112E:
            return "Phonebook Access (PBAP) - PCE";
        case 0x112F:
            return "Phonebook Access (PBAP) - PSE";
        case 0x1130:
            return "Phonebook Access (PBAP)";

        case 0x1200:
            return "PnPInformation";
        case 0x1201:
            return "GenericNetworking";
        case 0x1202:
            return "GenericFileTransfer";
        case 0x1203:
            return "GenericAudio";
        case 0x1204:
            return "GenericTelephony";

        case 0x1303:
            return "VideoSource";
        case 0x1304:
            return "VideoSink";
        case 0x1305:
            return "VideoDistribution";

        case 0x1400:
            return "HDP";
        case 0x1401:
            return "HDPSource";
        case 0x1402:
            return "HDPSink";

        case 0x2112:
            return "AppleAgent";

        // An unknown value falls through to the format below, which gives lowercase hex padded to
        // four digits: 0x180D becomes "0x180d".
        default:
            break;
        }
        // Unable to find it, just render in hex
        return String.format("0x%04x", uuid16);
    }
}
