/*
 * Parses and validates the fixed 64-byte uImage header: a big-endian magic number, a CRC32 over
 * the header, the data size and data CRC, and a 32-byte ASCII name. The constructor checks the
 * magic first, then the header CRC, and only then reads the fields, so a bad header never yields
 * an object.
 */
package com.albenex.pss.manager.model.deviceImages;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

public class UbootHeader implements Serializable {
    private static final long serialVersionUID = 7786866260017788301L;
    private static final int MAGIC = 0x27051956;
    private static final int MAGIC_OFFSET = 0;
    private static final int HCRC_OFFSET = 4;
    private static final int SIZE_OFFSET = 12;
    private static final int DCRC_OFFSET = 24;
    private static final int NAME_OFFSET = 32;
    private static final int NAME_LENGTH = 32;

    public static final int LENGTH = 64;

	/**
	 * Peeks at the next four bytes without consuming them; mark and reset restore the position but
	 * replace any mark the caller had set.
	 */
	public static boolean matchMagic(ByteBuffer buffer) {
	    if (buffer.remaining()<4)
	        return false;
	    byte[] data=new byte[4];
	    buffer.mark();
	    buffer.get(data);
	    buffer.reset();
		ByteBuffer bb=ByteBuffer.wrap(data, 0, 4);
		bb.order(ByteOrder.BIG_ENDIAN);
		return bb.getInt()==MAGIC;
	}

    private long size;
    private long hcrc;
    private long dcrc;
    private String name;
    
    public UbootHeader(byte[] data) throws BadMagic, BadCrc {
        assert data!=null;
        assert data.length==LENGTH;
        
        checkMagic(data);
        hcrc=checkCrc(data);
        size=readField(data, SIZE_OFFSET);
        dcrc=readField(data, DCRC_OFFSET);
        // Removes trailing NUL padding only: "kernel" followed by 26 NULs becomes "kernel", while
        // NULs followed by other characters stay.
        name=new String(data, NAME_OFFSET, NAME_LENGTH, StringUtil.ASCII).replaceAll("\\00*\\z", "");
    }

	private void checkMagic(byte[] data) throws BadMagic {
		ByteBuffer bb=ByteBuffer.wrap(data, 0, 4);
		bb.order(ByteOrder.BIG_ENDIAN);
		int magic=bb.getInt();
		BadMagic.check("uImage", MAGIC, magic);
	}

	private long checkCrc(byte[] data) throws BadCrc {
		long crc1=readField(data, HCRC_OFFSET);
		// The stored CRC was computed with its own field zeroed, so those four bytes are cleared
		// before recomputing; this modifies the caller's array.
		Arrays.fill(data, HCRC_OFFSET, HCRC_OFFSET+4, (byte)0);
		CRC32 crc=new CRC32();
		crc.update(data);
        long crc2=crc.getValue();
        if (crc1!=crc2)
            throw new BadCrc("uImage header", crc1, crc2);
		return crc1;
	}

    private long readField(byte[] data, int offset) {
        ByteBuffer bb=ByteBuffer.wrap(data, offset, 4);
        bb.order(ByteOrder.BIG_ENDIAN);
        // Masking keeps the unsigned 32-bit value: bytes FF FF FF FF read as -1 and become
        // 4294967295.
        return bb.getInt()&0xffffffffL;
    }

    public long getSize() {
        return size;
    }

    public long getHcrc() {
        return hcrc;
    }

    public long getDcrc() {
        return dcrc;
    }

    public String getName() {
        return name;
    }
}
