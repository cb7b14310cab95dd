package com.albenex.pss.util.h264;

import com.albenex.pss.util.ObjectUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** 
 * Wrapper for H264 extradata information: sps and pps nals.
 */
public class H264ExtraData {

  /**
   * Not final because updateSps replaces it; buffers are read by absolute index from position, so
   * their positions are left unchanged.
   */
  private ByteBuffer sps;
  private final List<ByteBuffer> ppses;

  public H264ExtraData(ByteBuffer sps, List<ByteBuffer> ppses) {
    this.sps = sps;
    // Null list becomes an empty mutable list so updatePps and updateSps can modify it.
    this.ppses = ppses == null ? new ArrayList<>() : ppses;
  }

  public boolean hasSpsAndPps() {
    return sps != null && !ppses.isEmpty();
  }

  /**
   * Get mp4 track entry extradata or avcc box from this data.
   * Returns null if sps is absent or shorter than 4 bytes, or if sps or any pps
   * is bigger than 0xffff bytes.
   */
  public ByteBuffer toMp4Avcc() {
    if (sps == null)
      return null;
    if (sps.remaining() < 4 || sps.remaining() > 0xffff
        || ppses.stream().anyMatch(pps -> pps.remaining() > 0xffff))
      return null;

    // Size: 6 header bytes + 2 sps length + sps + 1 pps count + (2 + length) per pps, e.g. sps 23
    // and one pps 5 gives 9+23+7 = 39.
    var avcc = ByteBuffer
        .allocate(9 + sps.remaining() + ppses.stream().mapToInt(pps -> pps.remaining() + 2).sum());
    // AVCDecoderConfigurationRecord
    avcc.put((byte) 1); // version 1
    // Bytes 1-3 of the sps NAL, after its header byte, are profile, constraint flags and level.
    avcc.put(sps.get(sps.position() + 1)); // avc profile
    avcc.put(sps.get(sps.position() + 2)); // avc compatibility
    avcc.put(sps.get(sps.position() + 3)); // avc level
    avcc.put((byte) 0xff); // always 11 111 111
    avcc.put((byte) 0b11100001); // always 111, one sps
    avcc.putShort((short) sps.remaining());
    avcc.put(sps.slice());
    // The count goes into a single byte, so more than 255 ppses would wrap.
    avcc.put((byte) ppses.size());
    ppses.forEach(pps -> {
      avcc.putShort((short) pps.remaining());
      avcc.put(pps.slice());
    });
    assert avcc.position() == avcc.limit();
    // The buffer is heap-backed and fully used, so array() in toExtraData holds exactly the
    // record.
    avcc.flip();

    return avcc;
  }

  /**
   * AVC profile. AVC compabitibility is also thrown away.
   */
  public int getProfile() {
    if (sps == null || sps.remaining() < 2)
      return 0;
    return sps.get(sps.position() + 1) & 0xff;
  }

  /**
   * AVC level.
   */
  public int getLevel() {
    if (sps == null || sps.remaining() < 4)
      return 0;
    return sps.get(sps.position() + 3) & 0xff;
  }

  /**
   * AVC profile level indication, i.e. profile, compat, level packed into
   * 24bits.
   * If essential sps fields are absent then 0 is returned.
   */
  public int getProfileLevel() {
    if (sps == null || sps.remaining() < 4)
      return 0;
    return ((sps.get(sps.position() + 1) & 0xff) << 16) | ((sps.get(sps.position() + 2) & 0xff) << 8)
        | (sps.get(sps.position() + 3) & 0xff);
  }

  /**
   * Get extra data field as {@code byte[]}, this is a synonym for {@code toMp4Avcc().array()}.
   * Returns null if sps is absent or shorter than 4 bytes, or if sps or any pps
   * is bigger than 0xffff bytes.
   */
  public byte[] toExtraData() {
    var bb = toMp4Avcc();
    if (bb == null)
      return null;
    return bb.array();
  }

  /**
   * Serialize to AnnexB nals format.
   * Does not increase ref counts on stored buffers.
   */
  public ByteBuf toAnnexB() {
    List<ByteBuf> bufs = new ArrayList<>();
    for (var nal : getNals()) {
      // Retain once per use, since the composite releases each component.
      bufs.add(H264Constants.START_CODE_PREFIX.retain());
      bufs.add(Unpooled.wrappedBuffer(nal));
    }
    return Unpooled.wrappedBuffer(bufs.toArray(ByteBuf[]::new));
  }

  /**
   * Serialize extra data as qbox meta info NAL unit: length prefixed sps and ppses.
   */
  public byte[] toQboxMetaInfoNal() {
    if (sps == null) {
      return new byte[0];
    }
    // 4-byte length before the sps and before each pps.
    var result = new byte[4 + sps.remaining() + ppses.stream().mapToInt(pps -> pps.remaining() + 4).sum()];
    var avcc = ByteBuffer.wrap(result);
    avcc.putInt(sps.remaining());
    avcc.put(sps.slice());
    ppses.forEach(pps -> {
      avcc.putInt(pps.remaining());
      avcc.put(pps.slice());
    });
    assert avcc.position() == avcc.limit();
    return result;
  }

  /**
   * Decode sps from {@link #sps} buffer.
   */
  public H264Sps decodeSps() throws IOException {
    if (sps == null)
      return null;
    var ndr = new NalDataReader(this.sps.slice());
    // Skips the one-byte NAL header before the sps fields.
    ndr.skipBits(8);
    return new H264Sps(ndr);
  }

  /**
   * Decode ppses from {@link #ppses} buffer.
   */
  public List<H264Pps> decodePpses() throws IOException {
    var decodedPpses = new ArrayList<H264Pps>();
    for (var pps : this.ppses) {
      var ndr = new NalDataReader(pps.slice());
      ndr.skipBits(8);
      decodedPpses.add(new H264Pps(ndr));
    }
    return decodedPpses;
  }

  /**
   * Generate list of nals: sps and ppses.
   */
  public List<ByteBuffer> getNals() {
    var nals = new ArrayList<ByteBuffer>();
    if (sps != null)
      nals.add(sps);
    nals.addAll(ppses);
    return nals;
  }

  public ByteBuffer getSps() {
    return sps;
  }

  public List<ByteBuffer> getPpses() {
    return ppses;
  }

  /**
   * Create a deep copy of this object.
   */
  public H264ExtraData duplicate() {
    // Copies into a new ArrayList so later updates don't affect this object.
    return new H264ExtraData(deepCopy(sps), new ArrayList<>(ppses.stream().map(this::deepCopy).toList()));
  }

  /**
   * Automatically parse id from given pps and replace preexisting pps with the
   * same id if it is not equal to given one.
   */
  public boolean updatePps(ByteBuffer replacementPps) {
    // Returns -1 when unreadable, so all unreadable ppses count as one id.
    var ppsId = getPpsId(replacementPps);
    for (var i = 0; i < ppses.size(); ++i) {
      var oldPps = ppses.get(i);
      if (ppsId == getPpsId(oldPps)) {
        if (ObjectUtil.areEqual(replacementPps, oldPps))
          return false;
        // Stores a copy so the caller may reuse its buffer.
        ppses.set(i, deepCopy(replacementPps));
        return true;
      }
    }
    ppses.add(deepCopy(replacementPps));
    return true;
  }

  /**
   * Replace sps with a new one.
   * If given sps differs from preexisting or does not exist yet then all ppses
   * are cleared.
   */
  public void updateSps(ByteBuffer replacementSps) {
    // A new sps can invalidate the old ppses, so they are dropped.
    if (sps == null || !ObjectUtil.areEqual(replacementSps, sps)) {
      this.sps = deepCopy(replacementSps);
      ppses.clear();
    }
  }

  /**
   * Create {@code H264ExtraData} object from nal units, i.e. sps and pps
   * nals.
   *
   * @param nals list of nal units without start codes or length prefixes.
   */
  public static H264ExtraData fromNals(Iterable<ByteBuffer> nals) {
    ByteBuffer sps = null;
    var ppses = new ArrayList<ByteBuffer>();
    for (ByteBuffer nal : nals) {
      if (nal == null || nal.remaining() <= 0) {
        continue;
      }
      // mark and reset keep the NAL untouched while peeking its type byte.
      nal.mark();
      int nalType = nal.get() & 0x1f;
      nal.reset();
      if (nalType == H264Constants.NAL_TYPE_SPS) {
        // When several sps appear, the last one wins.
        sps = nal;
      } else if (nalType == H264Constants.NAL_TYPE_PPS) {
        ppses.add(nal);
      }
    }
    return new H264ExtraData(sps, ppses);
  }

  public static H264ExtraData empty() {
    return new H264ExtraData(null, null);
  }

  /**
   * Parse <b>avcc</b> box or <b>mp4 track entry</b> extradata into separate sps
   * and pps nals.
   *
   * Robust to null byte arrays, annexb dumps, and partial mp4 extra data content,
   * namely resulting data may not have all sps and pps information if they are
   * not present in the source.
   */
  public static H264ExtraData fromCodecExtraData(byte[] codecExtraData) {
    return fromCodecExtraData(codecExtraData == null ? null : ByteBuffer.wrap(codecExtraData));
  }

  /**
   * Parse <b>avcc</b> box or <b>mp4 track entry</b> extradata into separate sps
   * and pps nals.
   *
   * Robust to null byte buffers, annexb dumps, and partial mp4 extra data content,
   * namely resulting data may not have all sps and pps information if they are
   * not present in the source.
   */
  public static H264ExtraData fromCodecExtraData(ByteBuffer data) {
    // Four bytes or fewer cannot hold a start code plus a NAL.
    if (data == null || data.remaining() <= 4) {
      return new H264ExtraData(null, null);
    }
    data = data.slice();
    data.order(ByteOrder.BIG_ENDIAN);
    // Annex B is detected by a 4-byte 00 00 00 01 or a 3-byte 00 00 01 start code at the front.
    if (data.getInt(0) == 1 || (data.getInt(0) & 0xffffff00) == 0x100) {
      return H264ExtraData.fromNals(H264Util.parseAnnexBNalUnits(data));
    } else {
      return fromNals(parseAvccConfigNalUnits(data));
    }
  }

  /**
   * Parse raw avcc box or mp4 track entry extradata into set of nal units and
   * slices from it.
   */
  private static List<ByteBuffer> parseAvccConfigNalUnits(ByteBuffer data) {
    var nals = new ArrayList<ByteBuffer>();
    try {
      // Eleven bytes is the least that can hold the header, one sps length and the pps count.
      if (data == null || data.remaining() < 11) {
        return nals;
      }
      data = data.slice();
      data.order(ByteOrder.BIG_ENDIAN);
      // Skip version, profile, compatibility, level and length-size byte.
      data.position(5);
      var spsCount = data.get() & 0x1f;
      for (var i = 0; i < spsCount; ++i) {

        var spsLength = data.getShort() & 0xffff;
        // Only the first sps and first pps are kept; the rest are skipped.
        if (i == 0) {
          nals.add(data.slice().limit(spsLength));
        }
        data.position(data.position() + spsLength);
      }

      var ppsCount = data.get() & 0x1f;
      for (var i = 0; i < ppsCount; ++i) {
        var ppsLength = data.getShort() & 0xffff;
        if (i == 0) {
          nals.add(data.slice().limit(ppsLength));
        }
        data.position(data.position() + ppsLength);
      }
    } catch (Throwable e) {
      // Ignore non fatal errors.
    }
    return nals;
  }

  private static List<ByteBuffer> parseNonAnnexBNalUnits(ByteBuffer data) {
    data = data.slice();
    var limit = data.limit();
    var result = new ArrayList<ByteBuffer>();
    while (data.remaining() != 0) {
      // Each NAL carries a 4-byte big-endian length prefix.
      var length = data.getInt();
      if (length > data.remaining()) {
        break;
      }
      // Limit is narrowed only to slice, then restored before moving on.
      data.limit(data.position() + length);
      result.add(data.slice());
      data.limit(limit);
      data.position(data.position() + length);
    }
    return result;
  }

  private int getPpsId(ByteBuffer pps) {
    var ndr = new NalDataReader(pps.slice());
    try {
      ndr.skipBits(8);
      return ndr.getUe();
    } catch (IOException e) {
      return -1;
    }
  }

  /**
   * Create a deep copy of the given {@link ByteBuffer}.
   * The position is reset to 0.
   */
  private ByteBuffer deepCopy(ByteBuffer bb) {
    if (bb == null)
      return null;

    // Copies only the remaining bytes and restores the source position.
    ByteBuffer c = ByteBuffer.allocate(bb.remaining());
    int p = bb.position();
    c.put(bb);
    bb.position(p);
    c.position(0);
    return c;
  }
}
