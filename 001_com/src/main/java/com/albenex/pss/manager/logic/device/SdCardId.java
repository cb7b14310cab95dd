/*
 * Parses a card's CID and CSD register dumps, given as hex strings, into separate fields. It
 * renders them as a one-line summary, a CSV row, a capacity label or a detailed listing. The
 * constructor does all of the decoding up front through bits(), which cuts a field out of a
 * register by bit position and width. The other methods only read the stored fields. The CSD
 * fields and capacity are decoded only when the CSD structure field is 1; otherwise they keep
 * their zero or false defaults.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.StringUtil;

import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Identifies an SD card and extracts information from a CID and CSD.
 */
public class SdCardId implements DeviceController.StorageInfo {

    /**
     * Raw register strings as passed in, kept only for output; cmd56 may be null.
     */
    private String csd;
    private String cid;
    private String cmd56;

    /**
     * Fields decoded from the CID in the constructor.
     */
    private int manfid;
    private String oemid;
    private String name;
    private int revh;
    private int revl;
    private long serial;
    private int year;
    private int month;
    /**
     * Fields decoded from the CSD; all but csdStructure are set only when csdStructure is 1.
     */
    private int csdStructure;
    private int taak;
    private int nsac;
    private int tranSpeed;
    private int ccc;
    private int readBlLen;
    private boolean readBlPartial;
    private boolean writeBlMisalign;
    private boolean readBlMisalign;
    private boolean dsrImp;
    private int cSize;
    /**
     * Card size in bytes, derived from cSize; it stays 0 when the CSD is not decoded.
     */
    private long capacity;
    private boolean eraseBlkEn;
    private int sectorSize;
    private int wpGrpSize;
    private boolean wpGrpEnable;
    private int r2wFactor;
    private int writeBlLen;
    private boolean writeBlPartial;
    private int fileFormatGrp;
    private boolean copy;
    private boolean permWriteProtect;
    private boolean tmpWriteProtect;
    private int fileFormat;

    public SdCardId(String csd, String cid) {
        this(csd, cid, null);
    }

    public SdCardId(String csd, String cid, String cmd56) {
        this.csd = csd;
        this.cid = cid;
        this.cmd56 = cmd56;

        // The hex string becomes a non-negative BigInteger, so the bit positions below count from
        // the least significant bit of the register; a null or non-hex string makes the
        // constructor throw.
        BigInteger cid_ = new BigInteger(cid, 16);
        manfid = bits(cid_, 120, 8).intValue();
        // toByteArray yields minimal two's-complement bytes, so leading zero bytes of the field
        // are dropped and a zero byte is prepended when its top bit is set; the decoded text can
        // therefore differ in length from the field width.
        oemid = new String(bits(cid_, 104, 16).toByteArray(), StringUtil.ASCII);
        name = new String(bits(cid_, 64, 40).toByteArray(), StringUtil.ASCII);
        revh = bits(cid_, 60, 4).intValue();
        revl = bits(cid_, 56, 4).intValue();
        serial = bits(cid_, 24, 32).longValue();
        // The year field is 8 bits wide, so the result ranges from 2000 to 2255; month is a 4-bit
        // value from 0 to 15.
        year = bits(cid_, 12, 8).intValue() + 2000;
        month = bits(cid_, 8, 4).intValue();

        BigInteger csd_ = new BigInteger(csd, 16);
        csdStructure = bits(csd_, 126, 2).intValue();
        // Any other structure value skips the rest of the decoding, leaving capacity at 0.
        if (csdStructure == 1) {
            taak = bits(csd_, 112, 8).intValue();
            nsac = bits(csd_, 104, 8).intValue();
            tranSpeed = bits(csd_, 96, 8).intValue();
            ccc = bits(csd_, 84, 12).intValue();
            readBlLen = bits(csd_, 80, 4).intValue();
            readBlPartial = bits(csd_, 79, 1).testBit(0);
            writeBlMisalign = bits(csd_, 78, 1).testBit(0);
            readBlMisalign = bits(csd_, 77, 1).testBit(0);
            dsrImp = bits(csd_, 76, 1).testBit(0);
            cSize = bits(csd_, 48, 22).intValue();
            // Capacity counts (cSize + 1) units of 512 KiB, and the long literal keeps the product
            // out of int overflow; for example, cSize 15 gives 16 * 524288 = 8388608 bytes, shown
            // as 8MB.
            capacity = (cSize + 1l) * 512 * 1024;
            eraseBlkEn = bits(csd_, 46, 1).testBit(0);
            sectorSize = bits(csd_, 39, 7).intValue();
            wpGrpSize = bits(csd_, 32, 7).intValue();
            wpGrpEnable = bits(csd_, 31, 1).testBit(0);
            r2wFactor = bits(csd_, 26, 3).intValue();
            writeBlLen = bits(csd_, 22, 4).intValue();
            writeBlPartial = bits(csd_, 21, 1).testBit(0);
            fileFormatGrp = bits(csd_, 15, 1).intValue();
            copy = bits(csd_, 14, 1).testBit(0);
            permWriteProtect = bits(csd_, 13, 1).testBit(0);
            tmpWriteProtect = bits(csd_, 12, 1).testBit(0);
            fileFormat = bits(csd_, 10, 2).intValue();
        }
    }

    /**
     * Returns a bit field from a large number.
     * @param n number.
     * @param shift position of bit field start.
     * @param bits width of bit field.
     */
    private static BigInteger bits(BigInteger n, int shift, int bits) {
        assert shift > 0;
        assert bits > 0;
        // The mask is 2 to the power of bits, minus one, so only the low bits are set; for shift 8
        // and bits 4 this returns (n >> 8) & 0xf.
        BigInteger mask = BigInteger.ZERO.setBit(bits).subtract(BigInteger.ONE);
        return n.shiftRight(shift).and(mask);
    }


    @Override
    public String toString() {
        // A null cmd56 appears as the text null here.
        return String.format("csd=%s cid=%s cmd56=%s capacity=%d manfid=%02x oemid=%s name=%s rev=%d.%d serial=%08x date=%02d/%04d", csd, cid, cmd56, capacity, manfid, oemid, name, revh, revl, serial, month, year);
    }


    public String toCsv(String device) {
        Date now = new Date();
        // Capacity is shown in decimal megabytes by integer division; one Date supplies both the
        // date (%tF) and time (%tT) columns, and a null cmd56 becomes an empty quoted field.
        return String.format("%s, %tF %tT, %s, %s, %dMB, %02x, %s, %s, %d.%d, %08x, %02d/%04d, \"%s\"", device, now, now, csd, cid, capacity / 1000000, manfid, oemid, name.trim(), revh, revl, serial, month, year, cmd56 != null ? cmd56 : "");
    }


    @Override
    public String getShortDescription() {
        // Integer division, so anything under 1000000 bytes, including an undecoded CSD, reads
        // 0MB.
        return String.format("%dMB", capacity / 1000000);
    }


    private void print(PrintStream ps) {
        ps.println("csd=" + csd);
        ps.println("cid=" + cid);
        ps.println("cmd56=" + cmd56);
        ps.println(String.format("manfid=%02x", manfid));
        ps.println("oemid=" + oemid);
        ps.println("name=" + name);
        ps.println("rev=" + revh + "." + revl);
        ps.println(String.format("serial=%08x", serial));
        ps.println(String.format("date=%02d/%04d", month, year));
        ps.println("csdStructure=" + csdStructure);
        // Only structure 1 has decoded CSD fields to show.
        if (csdStructure != 1) return;
        // Names in parentheses are checked through expect(), which appends the expected value or
        // values when the decoded one differs.
        ps.println("(taak)=" + expect(taak, 0xe));
        ps.println("(nsac)=" + expect(nsac, 0x0));
        ps.println("(tranSpeed)=" + expect(tranSpeed, 0x32, 0x5a, 0xb, 0x2b));
        ps.println(String.format("ccc=%03x", ccc));
        ps.println("(readBlLen)=" + expect(readBlLen, 0x9) + " (" + (1 << readBlLen) + ")");
        ps.println("(readBlPartial)=" + expect(readBlPartial, false));
        ps.println("(writeBlMisalign)=" + expect(writeBlMisalign, false));
        ps.println("(readBlMisalign)=" + expect(readBlMisalign, false));
        ps.println("dsrImp=" + dsrImp);
        ps.println("cSize=" + cSize + " (" + (capacity / 1000000) + "MB)");
        ps.println("(eraseBlkEn)=" + expect(eraseBlkEn, true));
        // Erase sector size in KiB: with sectorSize 0x7f and writeBlLen 9 this is 128 * 512 / 1024
        // = 64.
        ps.println("(sectorSize)=" + expect(sectorSize, 0x7f) + " (" + (((sectorSize + 1) * (1 << writeBlLen) / 1024) + "KiB") + ")");
        ps.println("(wpGrpSize)=" + expect(wpGrpSize, 0x0));
        ps.println("(wpGrpEnable)=" + expect(wpGrpEnable, false));
        ps.println("(r2wFactor)=" + expect(r2wFactor, 0x2));
        ps.println("(writeBlLen)=" + expect(writeBlLen, 0x9) + " (" + (1 << writeBlLen) + ")");
        ps.println("(writeBlPartial)=" + expect(writeBlPartial, false));
        ps.println("(fileFormatGrp)=" + expect(fileFormatGrp, 0x0));
        ps.println("copy=" + copy);
        ps.println("permWriteProtect=" + permWriteProtect);
        ps.println("tmpWriteProtect=" + tmpWriteProtect);
        ps.println("(fileFormat)=" + expect(fileFormat, 0x0));
    }

    private String expect(int v, int e) {
        // Returns the value alone when it matches, otherwise the value followed by the expected
        // one, e.g. 3 (expected 9).
        return v == e ? ("" + v) : (v + " (expected " + e + ")");
    }

    /**
     * Matches against any of several accepted values; when none match, the message lists all of
     * them.
     */
    private String expect(int v, Integer... es) {
        for (int e : es) {
            if (v == e) {
                return "" + v;
            }
        }
        return v + " (expected " + StringUtil.cList(es) + ")";
    }

    private String expect(boolean v, boolean e) {
        return v == e ? ("" + v) : (v + " (expected " + e + ")");
    }

    /**
     * Decodes a fixed set of sample registers, kept in insertion order by the LinkedHashMap, and
     * prints each in all four output forms; any failure, including a bad hex string, is reported
     * as a stack trace.
     */
    public static void main(String[] args) {
        try {
            Map<String,SdCardId> cards = new LinkedHashMap<>();
            cards.put("SanDisk 8Gb class 2", new SdCardId("400e00325b5900003b377f800a4040af", "035344535530384780707b060600969b"));
            cards.put("Unbranded 8Gb class 2", new SdCardId("400e00325b5900003b377f800a4040af", "0395480c5af463ae96939112a008e30a"));
            cards.put("SanDisk 8Gb class 4", new SdCardId("400e00325b5900003b377f800a4040af", "03534453553038478014c2797600c1bf"));
            cards.put("Transcend 8Gb class 4", new SdCardId("400e00325b5900003b377f800a4040af", "0313b5c3d8c804e9b56d6f505ad47805"));
            cards.put("Transcend 8Gb class 6", new SdCardId("400e00325b5900003bbd7f800a4000fb", "74418156c33e96fd28b2be10b282a5ee"));

            for (Map.Entry<String,SdCardId> e : cards.entrySet()) {
                System.out.println(e.getValue());
            }
            System.out.println();
            for (Map.Entry<String,SdCardId> e : cards.entrySet()) {
                System.out.println(e.getValue().toCsv(e.getKey()));
            }
            System.out.println();
            for (Map.Entry<String,SdCardId> e : cards.entrySet()) {
                System.out.println(e.getValue().getShortDescription());
            }
            System.out.println();
            for (Map.Entry<String,SdCardId> e : cards.entrySet()) {
                e.getValue().print(System.out);
                System.out.println();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
