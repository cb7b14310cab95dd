/*
 * Wraps one uImage within a device image file. It reads or accepts the 64-byte header and parses
 * it as an UbootHeader. It then checks that the slice holds exactly the header plus the declared
 * data size, and that the data matches the header's data CRC. getData returns the whole slice,
 * header included, as a DeviceImageFileSlice of the owning image.
 */
package com.albenex.pss.manager.model.deviceImages;

import com.albenex.pss.manager.logic.filestore.FileStoreFileSlice;
import com.albenex.pss.manager.logic.filestore.FileStoreReadable;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile.DeviceImageFileSlice;
import com.albenex.pss.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class UbootImage implements Serializable, AlbenexDeviceImageFile.ImageData {
    private static final long serialVersionUID = -6217047947369577898L;
    
    private UbootHeader header;
	private DeviceImageFileSlice data;
	
	public UbootImage(DeviceImageFile image, FileStoreFileSlice slice, ByteBuffer headerData)
	            throws BadMagic, BadCrc, BadLength, IOException {
	    // Without pre-read header bytes, the first 64 bytes of the slice are read from the store.
	    if (headerData==null) {
	        FileStoreReadable headerSlice=slice.slice(0L, (long) UbootHeader.LENGTH);
	        try (InputStream is=headerSlice.read()) {
	            byte[] dataBytes=IoUtil.readInputStream(is);
	            headerData=ByteBuffer.wrap(dataBytes);
	        }
	    }
		data=new DeviceImageFileSlice(image, slice.getOffset(), slice.getLength());
		checkHeader(headerData);
		checkData(slice);
	}

	/**
	 * Reads from the buffer's current position and restores it with mark/reset, so a caller
	 * sharing the buffer sees its position unchanged.
	 */
	private void checkHeader(ByteBuffer headerData) throws BadLength, BadMagic, BadCrc {
		if (headerData.remaining()<UbootHeader.LENGTH) {
			throw new BadLength("uImage too short for header ("+headerData.remaining()+" < +"+UbootHeader.LENGTH+")");
		}
		byte[] headerBytes=new byte[UbootHeader.LENGTH];
		headerData.mark();
		headerData.get(headerBytes);
		headerData.reset();
        header=new UbootHeader(headerBytes);
    }

	private void checkData(FileStoreFileSlice data) throws BadLength, BadCrc, IOException {
	    int dataSize=BadLength.checkInt("uImage data", header.getSize());
        // The slice must be exactly header plus payload: a 1064-byte slice passes only if the
        // header declares 1000 data bytes.
        BadLength.checkEq("uImage data", data.getLength()-UbootHeader.LENGTH, dataSize);
        BadCrc.check("uImage data", data.slice(UbootHeader.LENGTH, (long) dataSize), header.getDcrc());
	}

    public UbootHeader getHeader() {
        return header;
    }
	
	@Override
	public DeviceImageFileSlice getData() {
		return data;
	}
}
