/*
 * Pads an AAC frame to a larger size by rewriting its last byte and appending fill elements, using
 * a small bit writer that packs values most significant bit first into a ByteBuffer. On its main
 * path padAacFrame shortens the caller's frame by one byte through its limit and returns
 * additionalBytes+1 bytes that start with that byte, so the two together grow by additionalBytes.
 * write and writeMultiBytes share the currentByte and byteSpace state, and finish runs last to
 * store the partial byte and rewind.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AacByteStreamWriter {
	private static byte FIL = 0b110;
	private static byte END = 0b111;

	private ByteBuffer buffer;

	byte currentByte;
	/**
	 * Free low bits left in currentByte; values fill it from the top down, and it is stored once
	 * this reaches zero.
	 */
	int byteSpace = 8;

	public AacByteStreamWriter(int capacity) {
		this(ByteBuffer.allocate(capacity), (byte) 0, 8);
	}

	/**
	 * Lets padAacFrame resume writing inside a partly used byte.
	 */
	private AacByteStreamWriter(ByteBuffer buffer, byte currentByte,
			int byteSpace) {
		this.buffer = buffer;
		this.currentByte = currentByte;
		this.byteSpace = byteSpace;
	}

	public static ByteBuffer padAacFrame(ByteBuffer frame, int additionalBytes) {
		if (additionalBytes == 0) {
			return null;
		}
		if (frame == null || frame.remaining() == 0) {
			return ByteBuffer.allocate(additionalBytes);
		}
		byte lastByte = frame.get(frame.limit() - 1);
		frame.limit(frame.limit() - 1);
		int emptyBits = countEmptyBits(lastByte);
		if (emptyBits > 7) {
			return ByteBuffer.allocate(additionalBytes);
		}
		// FIL and END differ only in their lowest bit, so if the frame ends with END and zero
		// padding, clearing the lowest set bit turns it into FIL and the first pass writes no
		// header.
		lastByte &= ~(1 << emptyBits);
		AacByteStreamWriter writer = new AacByteStreamWriter(
				ByteBuffer.allocate(additionalBytes + 1), lastByte, emptyBits);

		boolean writtenFilHeader = true;
		while (true) {
			int bitsToFill = writer.bitSpaceRemaining();
			if (!writtenFilHeader) {
				// Below 11 free bits no further fill element is started; END is written and finish
				// leaves the rest of the buffer zero.
				if (bitsToFill < 11) {
					writer.write(END, 3);
					writer.finish();
					return writer.buffer;
				}
				
				writer.write(FIL, 3);
				writtenFilHeader = true;
				bitsToFill -= 3;
			}
			// 270 is 15 plus 255, the largest escape byte.
			int bytesToWrite = Math.min(270, (bitsToFill - 7) / 8);
			if (bytesToWrite >= 15) {
				writer.write(15, 4);
				writer.write(bytesToWrite - 15, 8);
				// The 8-bit escape byte counts as one of the bytes.
				--bytesToWrite;
			} else {
				writer.write(bytesToWrite, 4);
			}
			if (bytesToWrite > 0) {
				writer.write(0b10000, 8);
				if (bytesToWrite > 1) {
					writer.writeMultiBytes(0b10100101, bytesToWrite - 1);
				}
			}
			writtenFilHeader = false;
		}
	}

	public int bitSpaceRemaining() {
		return (buffer.remaining() - 1) * 8 + byteSpace;
	}

	public void write(int value, int bits) {
		while (bits > 0) {
			int bitsInThisByte = Math.min(byteSpace, bits);
			// Example: with byteSpace 4, write(0b110, 3) ORs (6<<4)>>3 = 0b1100 into the byte;
			// when bits exceed byteSpace, later passes rely on the byte cast dropping bits already
			// stored.
			currentByte |= ((value << byteSpace) >> bits);
			byteSpace -= bitsInThisByte;
			bits -= bitsInThisByte;
			if (byteSpace == 0) {
				buffer.put(currentByte);
				currentByte = 0;
				byteSpace = 8;
			}
		}
	}

	public void writeMultiBytes(int data, int times) {
		if (times == 0) {
			return;
		}
		int partialStartBits = byteSpace;
		int partialEndBits = 8 - byteSpace;

		write(data >>> (8 - partialStartBits), partialStartBits);
		// The top bits of data fill the current byte, times-1 rotated bytes follow, then the low
		// bits, 8*times bits in all; example: byteSpace 3 and data 0xA5 give rot 0x2D, the low 5
		// bits of one copy then the top 3 of the next.
		byte rot = (byte) (((data | (data << 8)) >>> partialEndBits));
		if (times > 32) {
			byte[] dt = new byte[32];
			Arrays.fill(dt, rot);
			for (; times > 32; times -= 32) {
				buffer.put(dt);
			}
		}
		for (int i = 1; i < times; ++i) {
			buffer.put(rot);
		}
		int mask = (1 << (partialEndBits)) - 1;
		write(data & mask, partialEndBits);
	}

	public void finish() {
		if (byteSpace != 8) {
			buffer.put(currentByte);
		}
		buffer.rewind();
	}

	private static int countEmptyBits(byte value) {
		int count = 8;
		int lowest = value & -value;
		if (lowest != 0) {
			--count;
		}
		if ((lowest & 0x0F) != 0) {
			count -= 4;
		}
		if ((lowest & 0x33) != 0) {
			count -= 2;
		}
		if ((lowest & 0x55) != 0) {
			count -= 1;
		}
		return count;
	}

	private final static Log LOG = Log.makeLog();
	public static void main(String[] args) {
		test(new byte[] {(byte)0b11100000}, 8);
		test(new byte[] {(byte)0b01110000}, 8);
		test(new byte[] {(byte)0b00111000}, 8);
		test(new byte[] {(byte)0b00011100}, 8);
		test(new byte[] {(byte)0b00001110}, 8);
		test(new byte[] {(byte)0b00000111}, 8);
		
		test(new byte[] {(byte)0b00000011, (byte) 0b10000000}, 8);
		test(new byte[] {(byte)0b00000001, (byte) 0b11000000}, 8);
		
	}
	
	/**
	 * Dumps the frame before and after padding, when its limit has shrunk by one, and then the
	 * padding buffer.
	 */
	private static void test(byte[] data, int targetLength) {
		LOG.info("FROM: ");
		ByteBuffer src = ByteBuffer.wrap(data);
		Mp4FileVideoSource.dumpBytes("  ", src);
		LOG.info("PAD(%s): ", targetLength);
		ByteBuffer padding = padAacFrame(src, targetLength - data.length);
		Mp4FileVideoSource.dumpBytes("  ", src);
		if(padding == null) {
			LOG.info("  <no padding>");
		} else {
			Mp4FileVideoSource.dumpBytes("  ", padding);
		}
	}
}
