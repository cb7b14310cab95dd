/*
 * Parses a device firmware image file into sub-images keyed by type and optional tag, and works
 * out the file's device image type. The constructor reads up to the first 65535 bytes. If they
 * start with a U-Boot magic, the whole file becomes one legacy image. Otherwise Header checks the
 * magic, length, version and CRC32, and checkImage walks the header's info area one entry at a
 * time through Info. Each entry either builds a SubImageInfo, whose SubImage subclass adds itself
 * to the images map from its constructor, or writes metadata into fields of this object. After the
 * walk, the header magic and the collected hardware revisions choose fileType; getFile, getData
 * and hasImage then read the images map, and getFilteredHeader rebuilds a reduced header from the
 * stored info bytes.
 */
package com.albenex.pss.manager.model.deviceImages;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFileSlice;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.util.ByteArraySlice;
import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

/**
 * loadMode, fileLength, hwRevisions, capabilities, version, id and fileType are not declared here;
 * they are inherited from DeviceImageFile and are read or filled in while parsing.
 */
public class AlbenexDeviceImageFile extends DeviceImageFile implements Serializable {

  private static final long serialVersionUID = -2508599068143376268L;

  /**
   * Format label stored on each SubImage and printed by desc(); toString swaps underscores for
   * spaces, so cpu_specific_bin prints as "cpu specific bin".
   */
  public enum ImageFormat {
    uimage,
    cpio_gz,
    bin,
    board_specific_bin,
    tagged_efi,
    tagged_cpio_xz,
    tagged_script,
    cpu_specific_bin,
    cpu_specific_bin_with_md5,
    cpu_specific_cpio_gz,
    tagged_bin;

    @Override
    public String toString() {
      return name().replace('_', ' ');
    }
  }

  /**
   * Key pairing a sub-image type with an optional tag, so one type can appear once untagged and
   * once for each distinct tag.
   */
  private class ImageKey {
    private final ImageType type;
    private final String tag;

    public ImageKey(ImageType type, String tag) {
      this.type = type;
      this.tag = tag;
    }

    public ImageKey(ImageType type) {
      this(type, null);
    }

    @Override
    public boolean equals(Object o) {
      if (o == this)
        return true;
      if (!(o instanceof ImageKey))
        return false;
      ImageKey k = (ImageKey)o;
      if (type != k.type)
        return false;
      if (tag == null)
        return k.tag == null;
      return tag.equals(k.tag);
    }

    @Override
    public int hashCode() {
      // XOR with 0 for a null tag keeps the hash consistent with equals, which treats two null
      // tags as equal.
      return type.hashCode() ^ (tag == null ? 0 : tag.hashCode());
    }
  }

  /**
   * Value type of the images map: a SubImage, or the single UbootImage of a legacy file, each
   * exposing its byte range in the file.
   */
  public interface ImageData extends Serializable {
    DeviceImageFileSlice getData();
  }

  private static final Log LOG = Log.makeLog();

  /**
   * Cap on bytes read for header parsing; the header's length field is an unsigned 16-bit value,
   * so a declared header length never exceeds it.
   */
  private static int MAX_SUPPORTED_HEADER_LEN = 0xffff; // >65kB is unreasonable

  /**
   * Wraps the read buffer so that only the bytes actually read, from index 0 up to the read count,
   * are visible.
   */
  private ByteBuffer headerData;
  /**
   * Covers the parsed header from offset 0 and is returned by getFile for the id "header"; it
   * stays null for legacy uImage files.
   */
  private DeviceImageFileSlice pssHeaderData;
  /**
   * Filled with one legacy entry, or by SubImage constructors during checkImage; a later sub-image
   * with the same type and tag replaces the earlier one.
   */
  private Map<ImageKey, ImageData> images = new HashMap<>();
  /**
   * Null until the first fingerprint entry, so an image that lists no fingerprints yields null
   * rather than an empty set.
   */
  private Set<String> supportedSchemaFingerprints;
  /**
   * Null unless the header has a VDS transport version entry.
   */
  private Integer vdsTransportVersion;
  /**
   * Set only by checkImage, so it stays null for legacy uImage files and getFilteredHeader needs a
   * structured image.
   */
  private Header header;

  /**
   * Reads the leading bytes once, then either treats the file as a single legacy U-Boot image or
   * parses the structured header and its sub-images.
   */
  AlbenexDeviceImageFile(FileStoreFile file, String originalFileName, DeviceImageFileLoadMode loadMode) throws IOException, InvalidImageException {
    super(file, originalFileName, loadMode);

    // A single read fills at most this many bytes; a short read just gives fewer bytes to parse.
    final byte[] buffer = new byte[MAX_SUPPORTED_HEADER_LEN];

    try (final InputStream fis = file.read()) {
      int read = fis.read(buffer);

      // read returns -1 at end of stream, so an empty file and a zero-byte read both raise
      // BadLength.
      if (read <= 0) {
        throw new BadLength("File is empty");
      }

      headerData = ByteBuffer.wrap(buffer, 0, read);
    }

    // slice() gives the parser its own position and mark, so Header can move and reset them
    // without disturbing headerData.
    final ByteBuffer headerBuffer = headerData.slice();

    // A U-Boot magic at the start makes the whole file, from 0 to fileLength, the one legacy
    // image.
    if (UbootHeader.matchMagic(headerBuffer)) {
      UbootImage ubootImage = new UbootImage(this, file.unsafeSlice(0L, fileLength), headerBuffer);
      UbootHeader ubootHeader = ubootImage.getHeader();

      parseUImageName(file, ubootHeader.getName());
      images.put(new ImageKey(ImageType.legacy), ubootImage);
      fileType = DeviceImage.DeviceImageType.pss_legacy;
    } else {
      checkImage(file, headerBuffer);
    }
  }

  /**
   * Takes a hardware revision from a name of the form PSS-hw or PSS-brand-hw: "PSS-x-r3" gives
   * brand x and hw r3, and "PSS-r3" gives hw r3 with no brand. Any further dash-separated parts
   * are ignored. Other names are only logged and add no revision.
   */
  private void parseUImageName(FileStoreFile file, String name) {
    final String[] bits = name.split("-");

    if (bits.length >= 2 && bits[0].equals("PSS")) {
      final String brand;
      final String hw;

      if (bits.length == 2) {
        brand = null;
        hw = bits[1];
      } else {
        brand = bits[1];
        hw = bits[2];
      }

      hwRevisions.add(hw);
      LOG.info("%s: uImage \"%s\": brand=%s, hw=%s", file, name, brand, hw);
    } else {
      LOG.info("%s: Unparseable uImage name: %s", file, name);
    }
  }

  /**
   * Entries must all be read before fileType is chosen, because the ICB and PSS4 types depend on
   * hwRevisions collected from revision entries.
   */
  private void checkImage(FileStoreFile file, ByteBuffer bb) throws BadLength, BadMagic, BadVersion, BadCrc, BadType, BadFormat, BadOffset, IOException {

    header = new Header(bb);
    // The header slice spans exactly the declared header length, starting at offset 0.
    pssHeaderData = new DeviceImageFileSlice(this, 0, header.getLength());

    // Tri-state: null until a sub-image type that marks production-test status appears; every
    // later marked sub-image must agree with the first.
    Boolean productionTest = null;

    // Each Info consumes one type-length entry and returns the rest of the data; the loop ends
    // when nothing is left.
    for (ByteArraySlice slice = header.getInfo(); !slice.isEmpty(); ) {
      final Info info = new Info(file, slice, header.getMagic());
      final SubImageInfo subImage = info.getSubImage();

      if (subImage != null) {
        final Boolean subImageProductionTest = subImage.getProductionTest();
        if (subImageProductionTest != null) {
          // For example, a recovery sub-image (false) followed by a test sub-image (true) fails
          // with BadType naming the test type.
          if (productionTest == null)
            productionTest = subImageProductionTest;
          else if (!productionTest.equals(subImageProductionTest))
            throw new BadType(subImage.getSubImage().getType().toString());
        }
      }

      slice = info.getNext();
    }

    // Becomes pss_ptest only when a test, avr, monitor or stage1 sub-image was seen; with only
    // recovery or no marked sub-image it is pss.
    if (header.getMagic() == Header.PSS_MAGIC) {
      if (Boolean.TRUE.equals(productionTest)) {
        fileType = DeviceImage.DeviceImageType.pss_ptest;
      } else {
        fileType = DeviceImage.DeviceImageType.pss;
      }
    } else if (header.getMagic() == Header.ICB_MAGIC) {
      // Dock files become smart_dock or dock_controller depending on the revisions collected.
      fileType = getDockPlatformTypeFromHwRevisions();
    } else if (header.getMagic() == Header.EC_MAGIC) {
      fileType = DeviceImage.DeviceImageType.edge_controller;
    } else if (header.getMagic() == Header.PSS3_MAGIC) {
      fileType = DeviceImage.DeviceImageType.pss3;
    } else if (header.getMagic() == Header.PSS4_MAGIC) {
      // PSS4 files split into V500, V200 or plain pss4 based on the revisions.
      fileType = getPss4TypeFromHwRevisions();
    }

    LOG.info("File type: %s", fileType == null ? "Unrecognised" : fileType);
  }

  public Set<String> getSupportedSchemaFingerprints() {
    return supportedSchemaFingerprints;
  }

  public Integer getVdsTransportVersion() {
    return vdsTransportVersion;
  }

  /**
   * Returns a sub-image's byte range by type name and tag; the id "header" returns the header
   * slice. subimgId must otherwise be an ImageType constant name, and an untagged sub-image is
   * found only with a null subimgTag.
   */
  @Override
  public DeviceImageFileSlice getFile(String subimgId, String subimgTag) {
    if ("header".equals(subimgId))
      return pssHeaderData;
    final ImageType type = ImageType.valueOf(subimgId);
    if (type == null)
      return null;
    final ImageData subimg = images.get(new ImageKey(type, subimgTag));
    if (subimg == null)
      return null;
    return subimg.getData();
  }

  /**
   * Distinct types present; several tagged entries of one type collapse into a single element.
   */
  @Override
  public Set<ImageType> getSubimgTypes() {
    return images.keySet().stream().map(key -> key.type).collect(Collectors.toSet());
  }

  /**
   * Tags stored for one type, leaving out its untagged entry; empty when the type has only an
   * untagged entry or none at all.
   */
  public Set<String> getSubimgTags(ImageType type) {
    return images.keySet().stream()
        .filter(key -> key.type == type && key.tag != null)
        .map(key -> key.tag)
        .collect(Collectors.toSet());
  }

  /**
   * The pair must exist (see hasImage): for a missing one images.get returns null and
   * dereferencing it throws NullPointerException. The assert is checked only when assertions are
   * enabled.
   */
  public DeviceImageFileSlice getData(ImageType type, String tag) {
    assert loadMode.dataAvailable();
    return images.get(new ImageKey(type, tag)).getData();
  }

  public DeviceImageFileSlice getData(ImageType type) {
    return getData(type, null);
  }

  /**
   * For a legacy-only file with one revision, that revision is used as a full-match regular
   * expression: "." matches any one-character revision and ".*" matches any. In every other case
   * each collected revision is compared for exact equality.
   */
  public boolean matchHwRevision(String hwRevision) {
    //
    // Legacy single U-Boot image can be "." or regex
    //
    if (hwRevisions.size() == 1 && images.size() == 1 && images.containsKey(new ImageKey(ImageType.legacy)))
      return hwRevision.matches(hwRevisions.iterator().next());

    for (String r : hwRevisions) {
      if (hwRevision.equals(r))
        return true;
    }

    return false;
  }

  public boolean hasImage(ImageType type, String tag) {
    return images.containsKey(new ImageKey(type, tag));
  }

  public boolean hasImage(ImageType type) {
    return hasImage(type, null);
  }

  /**
   * Fixed 12-byte prefix of big-endian fields (4-byte magic, 2-byte total header length, 2-byte
   * version, 4-byte CRC32), followed by length minus 12 bytes of info entries.
   */
  private static class Header {

    private static final String WHAT = "PSS image header";
    private static final long PSS_MAGIC = 0x4550494dL;
    private static final long ICB_MAGIC = 0x4549494dL;
    private static final long EC_MAGIC = 0x4545494dL;
    private static final long PSS3_MAGIC = 0x4548494dL;
    private static final long PSS4_MAGIC = 0x45483249L;
    /**
     * Accepted magics; checkImage maps each one to a device image type.
     */
    private static final long[] MAGIC = {PSS_MAGIC, ICB_MAGIC, EC_MAGIC, PSS3_MAGIC, PSS4_MAGIC};

    /**
     * The CRC32 field starts 8 bytes in, after magic, length and version; this offset is passed to
     * BadCrc.check.
     */
    private static final int CRC32_OFFSET = Integer.BYTES * 2;
    private static final int LENGTH = Integer.BYTES * 3;

    private final long magic;
    private int length;
    private int version;
    private final ByteArraySlice info;

    public Header(ByteBuffer bytes) throws BadLength, BadMagic, BadVersion, BadCrc {
      // All 12 fixed bytes must be present before any field is read.
      BadLength.checkMin(WHAT, bytes.remaining(), LENGTH);

      // Marks the header start so reset() can return there; the length and CRC checks below
      // measure from the header's first byte.
      bytes.mark();

      // ByteOrder.BIG_ENDIAN is the default.
      final CommsByteBuffer bb = CommsByteBuffer.wrap(bytes);

      magic = bb.getUnsignedInt();
      length = bb.getUnsignedShort();
      version = bb.getUnsignedShort();

      final long crc32 = bb.getUnsignedInt();
      // Position just after the fixed fields, where the info entries start; it is restored after
      // the checks to copy them.
      final int pos = bytes.position();

      bytes.reset();

      BadMagic.check(WHAT, MAGIC, magic);
      // Validates the declared length using the fixed-part size and the bytes available from the
      // header start.
      BadLength.check(WHAT, length, LENGTH, bytes.remaining());
      // The version is checked against 1.
      BadVersion.check(WHAT, version, 0x01);
      BadCrc.check(WHAT, bytes, 0, length, CRC32_OFFSET, crc32);

      // Copies the info area into its own array, so later parsing and getFilteredHeader do not
      // touch the read buffer; a declared length of 40 gives 28 info bytes.
      final byte[] infoBytes = new byte[length - LENGTH];

      bytes.position(pos);
      bytes.get(infoBytes, 0, infoBytes.length);
      info = new ByteArraySlice(infoBytes, 0, infoBytes.length);

      LOG.info("PSS image: version %s", version);
    }

    public long getMagic() {
      return magic;
    }

    public int getLength() {
      return length;
    }

    public ByteArraySlice getInfo() {
      return info;
    }
  }

  /**
   * One type-length-value entry: a 2-byte type, then a 2-byte length that includes these 4 bytes,
   * then the payload. As an inner class, its handlers write to the enclosing image's fields.
   */
  private class Info {

    private static final String WHAT = "PSS image info header";
    private static final int LENGTH = Short.BYTES * 2;

    private SubImageInfo subImage;
    private final ByteArraySlice next;

    public Info(FileStoreFile file, ByteArraySlice data, long headerMagic) throws BadLength, BadType, BadFormat, BadOffset, BadMagic, BadCrc,
    IOException {
      BadLength.checkMin(WHAT, data.getLength(), LENGTH);

      final CommsByteBuffer bb = CommsByteBuffer.wrap(data);
      final int type = bb.getUnsignedShort();
      final int length = bb.getUnsignedShort();

      // The length must cover the 4-byte prefix and fit in the remaining data; length 16 leaves a
      // 12-byte payload and moves the walk on by 16.
      BadLength.check(WHAT, length, LENGTH, data.getLength());

      final ByteArraySlice payload = data.slice(LENGTH, length - LENGTH);

      // Types 0x0002 to 0x0015 describe sub-images. From 0x0100 up, the metadata handlers store
      // their values on the enclosing image from their constructors, so the objects created are
      // discarded.
      switch (type) {
      case 0x0002 : subImage = new SubImageInfo(file, ImageType.recovery, payload, headerMagic); break;
      case 0x0003 : subImage = new SubImageInfo(file, ImageType.filesystem, payload, headerMagic); break;
      case 0x0004 : subImage = new SubImageInfo(file, ImageType.bootstrap, payload, headerMagic); break;
      case 0x0005 : subImage = new SubImageInfo(file, ImageType.test, payload, headerMagic); break;
      case 0x0006 : subImage = new SubImageInfo(file, ImageType.avr, payload, headerMagic); break;
      case 0x0007 : subImage = new SubImageInfo(file, ImageType.monitor, payload, headerMagic); break;
      case 0x0008 : subImage = new SubImageInfo(file, ImageType.stage1, payload, headerMagic); break;
      case 0x0009 : subImage = new SubImageInfo(file, ImageType.upgrade, payload, headerMagic); break;

      case 0x000a : subImage = new SubImageInfo(file, ImageType.fex, payload, headerMagic); break;
      case 0x000b : subImage = new SubImageInfo(file, ImageType.efi, payload, headerMagic); break;
      case 0x000c : subImage = new SubImageInfo(file, ImageType.pkg, payload, headerMagic); break;
      case 0x000d : subImage = new SubImageInfo(file, ImageType.script, payload, headerMagic); break;
      case 0x000e : subImage = new SubImageInfo(file, ImageType.kernel, payload, headerMagic); break;
      case 0x000f : subImage = new SubImageInfo(file, ImageType.dt, payload, headerMagic); break;
      case 0x0010 : subImage = new SubImageInfo(file, ImageType.initramfs, payload, headerMagic); break;
      case 0x0011 : subImage = new SubImageInfo(file, ImageType.android, payload, headerMagic); break;
      case 0x0012 : subImage = new SubImageInfo(file, ImageType.fingerprints, payload, headerMagic); break;
      case 0x0013 : subImage = new SubImageInfo(file, ImageType.signature, payload, headerMagic); break;
      case 0x0014 : subImage = new SubImageInfo(file, ImageType.uimage, payload, headerMagic); break;
      case 0x0015 : subImage = new SubImageInfo(file, ImageType.predownload, payload, headerMagic); break;

      case 0x0100 : new VersionInfo(payload); break;
      case 0x0101 : new HardwareRevisionInfo(payload); break;
      case 0x0102 : new ImgIdInfo(payload); break;
      case 0x0103 : new SupportedDbFingerprint(payload); break;
      case 0x0104 : new VdsTransportVersionInfo(payload); break;
      case 0x0105 : new Capabilities(payload); break;
      case 0x0106 : new RequiredCapabilities(payload); break;

      // Lenient load modes log an unknown entry and skip it; the walk still advances by its
      // declared length.
      default: {
        if (loadMode.allowUnknown()) {
          LOG.warn("Unrecognised image-info type: %04x", type);
        } else {
          throw new BadType(type);
        }
      }
      }

      // The next entry starts length bytes in; when length equals the remaining data, the walk
      // ends.
      next = data.dropFront(length);
    }

    public SubImageInfo getSubImage() {
      return subImage;
    }

    public ByteArraySlice getNext() {
      return next;
    }
  }

  /**
   * Stores the payload text, converted by StringUtil.fromAsciiWithHex, into the inherited version
   * field; a later version entry overwrites an earlier one.
   */
  private class VersionInfo {
    private static final String WHAT = "PSS image firmare version";

    public VersionInfo(ByteArraySlice data) throws BadLength {
      BadLength.checkMin(WHAT, data.getLength(), 1);
      version = StringUtil.fromAsciiWithHex(data);
      LOG.info("Version: %s", version);
    }
  }

  /**
   * Each entry adds one revision after AuditDeviceType.upgradeHwRev maps it, so several entries
   * give several revisions for matchHwRevision.
   */
  private class HardwareRevisionInfo {
    private static final String WHAT = "PSS image hardware revision";

    public HardwareRevisionInfo(ByteArraySlice data) throws BadLength {
      BadLength.checkMin(WHAT, data.getLength(), 1);
      final String hwRevision = StringUtil.fromAsciiWithHex(data);
      final String hwRev = AuditDeviceType.upgradeHwRev(hwRevision);

      hwRevisions.add(hwRev);
      LOG.info("Revision: %s", hwRev);
    }
  }

  /**
   * The payload is split on single spaces and each word is added to capabilities, so "a b" adds a
   * and b.
   */
  private class Capabilities {
    private static final String WHAT = "PSS image capabilities";

    public Capabilities(ByteArraySlice data) throws BadLength {
      BadLength.checkMin(WHAT, data.getLength(), 1);
      capabilities.addAll(Arrays.asList(StringUtil.fromAsciiWithHex(data).split(" ")));
      LOG.info("Capabilities: %s", capabilities);
    }
  }

  /**
   * Same space-separated parsing as Capabilities, but the words go into requiredCapabilities.
   */
  private class RequiredCapabilities {
    private static final String WHAT = "PSS image required capabilities";

    public RequiredCapabilities(ByteArraySlice data) throws BadLength {
      BadLength.checkMin(WHAT, data.getLength(), 1);
      requiredCapabilities.addAll(Arrays.asList(StringUtil.fromAsciiWithHex(data).split(" ")));
      LOG.info("Required capabilities: %s", requiredCapabilities);
    }
  }

  /**
   * Stores the payload text in the inherited id field; a later id entry overwrites an earlier one.
   */
  private class ImgIdInfo {
    private static final String WHAT = "PSS image id";

    public ImgIdInfo(ByteArraySlice data) throws BadLength {
      BadLength.checkMin(WHAT, data.getLength(), 1);
      id = StringUtil.fromAsciiWithHex(data);
      LOG.info("ImageId: %s", id);
    }
  }

  /**
   * Several entries add to one set, so repeated fingerprints collapse into one.
   */
  private class SupportedDbFingerprint {
    private static final String WHAT = "Supported DB fingerprint";

    public SupportedDbFingerprint(ByteArraySlice data) throws BadLength {
      BadLength.checkMin(WHAT, data.getLength(), 1);
      String fingerprint = StringUtil.fromAsciiWithHex(data);
      LOG.trace("SchemaFingerprint: %s", fingerprint);
      if (supportedSchemaFingerprints == null)
        supportedSchemaFingerprints = new HashSet<>();
      supportedSchemaFingerprints.add(fingerprint);
    }
  }

  /**
   * The payload must be exactly 4 bytes. The unsigned value is cast to int, so values above
   * Integer.MAX_VALUE become negative.
   */
  private class VdsTransportVersionInfo {
    private static final String WHAT = "VDS transport version";

    public VdsTransportVersionInfo(ByteArraySlice data) throws BadLength {
      BadLength.checkEq(WHAT, data.getLength(), Integer.BYTES);
      final CommsByteBuffer bb = CommsByteBuffer.wrap(data);
      vdsTransportVersion = (int)bb.getUnsignedInt();
      LOG.trace("VDS transport version: %s", vdsTransportVersion);
    }
  }

  /**
   * Payload of a sub-image entry: 4-byte format, 4-byte file offset and 4-byte length, then
   * format-specific bytes. The type must be allowed for the header magic, and the format code
   * picks the SubImage subclass, whose constructor adds it to images.
   */
  private class SubImageInfo {
    private static final String WHAT = "PSS sub-image info header";
    private static final int LENGTH = Integer.BYTES * 3;

    private Boolean productionTest;
    private SubImage subImage;

    public SubImageInfo(FileStoreFile file, ImageType type, ByteArraySlice data, long headerMagic) throws BadLength, BadFormat, BadOffset,
    BadMagic, BadCrc, BadType, IOException {

      if (!allowed(type, headerMagic))
        throw new BadType(type.toString());

      BadLength.checkMin(WHAT, data.getLength(), LENGTH);

      final CommsByteBuffer bb = CommsByteBuffer.wrap(data);

      final long format = bb.getUnsignedInt();
      final long offset = bb.getUnsignedInt();
      final long length = bb.getUnsignedInt();

      // Unsigned 32-bit reads make offset non-negative. When the load mode checks offsets, offset
      // 100 with length 50 needs fileLength of at least 150.
      if (offset < 0 || (loadMode.checkOffsets() && offset + length > fileLength))
        throw new BadOffset(offset, length, fileLength);

      final FileStoreFileSlice slice = file.unsafeSlice(offset, length);
      // The bytes after the fixed 12 hold the CRC, MD5 or tag, depending on format.
      final ByteArraySlice payload = data.dropFront(LENGTH);

      // Code 0x05 has no branch, so it takes the unknown-format path.
      if (format == 0x01) {
        subImage = new UbootSubImage(type, slice);
      } else if (format == 0x02) {
        subImage = new CpioSubImage(type, payload, slice);
      } else if (format == 0x03) {
        subImage = new BinarySubImage(type, payload, slice);
      } else if (format == 0x04) {
        subImage = new BoardSpecificBinarySubImage(type, payload, slice);
      } else if (format == 0x06) {
        subImage = new TaggedEfiSubImage(type, payload, slice);
      } else if (format == 0x07) {
        subImage = new TaggedCpioXzSubImage(type, payload, slice);
      } else if (format == 0x08) {
        subImage = new TaggedScriptSubImage(type, payload, slice);
      } else if (format == 0x09) {
        subImage = new CpuSpecificBinarySubImage(type, payload, slice);
      } else if (format == 0x0a) {
        subImage = new CpuSpecificBinaryMd5SubImage(type, payload, slice);
      } else if (format == 0x0b) {
        subImage = new CpuSpecificCpioGzSubImage(type, payload, slice);
      } else if (format == 0x0c) {
        subImage = new TaggedBinarySubImage(type, payload, slice);
      } else {
        // In lenient modes an unknown format leaves subImage null: nothing is added to images, and
        // checkImage skips the production-test check for it.
        if (loadMode.allowUnknown()) {
          LOG.warn("Unrecognised sub-image format: %s", format);
        } else {
          throw new BadFormat(format);
        }
      }
    }

    /**
     * Decides which types each magic may carry and, as a side effect, sets productionTest: false
     * for recovery, true for test, avr, monitor and stage1, and left null otherwise. legacy is
     * never allowed inside a structured header.
     */
    private boolean allowed(ImageType type, long headerMagic) {
      switch (type) {
      case legacy: return false;
      case recovery: productionTest = false; return headerMagic == Header.PSS_MAGIC || headerMagic == Header.PSS4_MAGIC;
      case bootstrap: return headerMagic == Header.PSS_MAGIC;
      case filesystem: return headerMagic == Header.PSS_MAGIC || headerMagic == Header.ICB_MAGIC || headerMagic == Header.PSS3_MAGIC || headerMagic == Header.PSS4_MAGIC;
      case test:
      case avr:
      case monitor:
      case stage1: productionTest = true; return headerMagic == Header.PSS_MAGIC;
      case upgrade:
      case fex: return headerMagic == Header.ICB_MAGIC;
      case efi:
      case pkg: return headerMagic == Header.EC_MAGIC;
      case script: return headerMagic == Header.EC_MAGIC || headerMagic == Header.ICB_MAGIC;
      case kernel:
      case dt: return headerMagic == Header.ICB_MAGIC || headerMagic == Header.PSS4_MAGIC;
      case initramfs: return headerMagic == Header.ICB_MAGIC;
      case android:
      case uimage:
      case predownload: return headerMagic == Header.PSS4_MAGIC;
      case fingerprints:
      case signature: return headerMagic == Header.ICB_MAGIC || headerMagic == Header.PSS3_MAGIC || headerMagic == Header.PSS4_MAGIC;
      default: return false;
      }
    }
    public Boolean getProductionTest() {
      return productionTest;
    }

    public SubImage getSubImage() {
      return subImage;
    }
  }

  /**
   * Base for structured sub-images; the constructor adds this object to images under its type and
   * tag before the subclass reads its own payload.
   */
  private abstract class SubImage implements ImageData {

    private static final long serialVersionUID = 1147271702674500514L;

    private final ImageType type;
    private final ImageFormat format;
    private final String tag;
    private final DeviceImageFileSlice data;

    public SubImage(ImageType type, ImageFormat format, String tag, FileStoreFileSlice slice) throws BadOffset {
      this.type = type;
      this.format = format;
      this.tag = tag;
      // Only the offset and length are kept, rebased on the enclosing image file.
      this.data = new DeviceImageFileSlice(AlbenexDeviceImageFile.this, slice.getOffset(), slice.getLength());
      images.put(new ImageKey(type, tag), this);
    }

    @Override
    public DeviceImageFileSlice getData() {
      return data;
    }

    public ImageType getType() {
      return type;
    }

    public String getTag() {
      return tag;
    }

    /**
     * Fixed-width columns line sub-images up in the log; subclasses append their checksum fields.
     */
    public String desc() {
      return String.format("Subimage: %-12s  %9s + %8s  %-25s", type, data.offset, data.length, format);
    }
  }

  /**
   * Format 0x01: the slice is itself a U-Boot image, untagged; its header is parsed and logged
   * only when the load mode has the data.
   */
  private class UbootSubImage extends SubImage {
    private static final long serialVersionUID = -3437712661509907367L;
    private UbootImage uImage;

    public UbootSubImage(ImageType type, FileStoreFileSlice slice) throws BadOffset, BadMagic, BadCrc, BadLength, IOException {
      super(type, ImageFormat.uimage, null, slice);
      if (loadMode.dataAvailable()) {
        uImage = new UbootImage(AlbenexDeviceImageFile.this, slice, null);
        final UbootHeader h = uImage.getHeader();
        LOG.info("%s  crc32 0x%08x/0x%08x  %s", desc(), h.getHcrc(), h.getDcrc(), h.getName());
      } else {
        LOG.info("%s", desc());
      }
    }
  }

  /**
   * The first 4 payload bytes are the expected CRC32 of the sub-image data; they are checked
   * against the file slice only when the load mode asks for CRC checks.
   */
  private abstract class Crc32SubImage extends SubImage {

    private static final long serialVersionUID = 6991575542094633566L;

    protected static final int LENGTH = Integer.BYTES;

    private long crc32;

    public Crc32SubImage(String what, ImageType type, ImageFormat format, String tag, ByteArraySlice data, FileStoreFileSlice slice)
        throws BadOffset, BadLength, BadCrc, IOException {
      super(type, format, tag, slice);

      BadLength.checkMin(what, data.getLength(), LENGTH);

      final CommsByteBuffer bb = CommsByteBuffer.wrap(data);

      crc32 = bb.getUnsignedInt();

      if (loadMode.checkCrcs()) {
        BadCrc.check("cpio", slice, crc32);
      }
    }

    @Override
    public String desc() {
      return String.format("%s  crc32 0x%08x", super.desc(), crc32);
    }
  }

  /**
   * The payload is the 4-byte CRC32 followed by a 16-byte MD5, 20 bytes in all; the MD5 is used
   * only by desc.
   */
  private abstract class Crc32Md5SubImage extends Crc32SubImage {

    protected static final int MD5_LENGTH = 16;
    protected static final int LENGTH = Crc32SubImage.LENGTH + MD5_LENGTH;

    private static final long serialVersionUID = -1367705757855311743L;

    private byte[] md5;

    public Crc32Md5SubImage(String what, ImageType type, ImageFormat format, String tag, ByteArraySlice data, FileStoreFileSlice slice)
        throws BadOffset, BadLength, BadCrc, IOException {
      super(what, type, format, tag, data, slice);

      // Skips the CRC that the superclass constructor already read.
      data = data.dropFront(Crc32SubImage.LENGTH);

      BadLength.checkMin(what, data.getLength(), MD5_LENGTH);

      final CommsByteBuffer bb = CommsByteBuffer.wrap(data);

      md5 = bb.getBytes(MD5_LENGTH);
    }

    @Override
    public String desc() {
      return String.format("%s  md5 %s", super.desc(), StringUtil.toHex(md5));
    }
  }

  /**
   * Format 0x02: untagged cpio.gz data with a CRC32.
   */
  private class CpioSubImage extends Crc32SubImage {

    private static final long serialVersionUID = 6475427067607525449L;

    private static final String WHAT = "PSS cpio sub-image info header";

    public CpioSubImage(ImageType type, ByteArraySlice data, FileStoreFileSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
      super(WHAT, type, ImageFormat.cpio_gz, null, data, slice);
      LOG.info("%s", desc());
    }
  }

  /**
   * Format 0x03: untagged binary data with a CRC32.
   */
  private class BinarySubImage extends Crc32SubImage {

    private static final long serialVersionUID = -2765045763381152706L;

    private static final String WHAT = "PSS binary sub-image info header";

    public BinarySubImage(ImageType type, ByteArraySlice data, FileStoreFileSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
      super(WHAT, type, ImageFormat.bin, null, data, slice);
      LOG.info("%s", desc());
    }
  }

  /**
   * The tag is the UTF-8 text after the 4-byte CRC, so a 10-byte payload gives a 6-byte tag. It is
   * computed in the super call because SubImage stores the key during construction.
   */
  private abstract class TaggedCrc32SubImage extends Crc32SubImage {
    private static final long serialVersionUID = -5814312496480720316L;

    public TaggedCrc32SubImage(String what, ImageType type, ImageFormat format, ByteArraySlice data, FileStoreFileSlice slice)
        throws BadOffset, BadLength, BadCrc, IOException {
      super(what, type, format, StringUtil.fromUtf8(data.dropFront(Crc32SubImage.LENGTH)), data, slice);
    }
  }

  /**
   * The tag is the UTF-8 text after the 20 bytes of CRC and MD5.
   */
  private abstract class TaggedCrc32Md5SubImage extends Crc32Md5SubImage {
    private static final long serialVersionUID = 6146510387866493034L;

    public TaggedCrc32Md5SubImage(String what, ImageType type, ImageFormat format, ByteArraySlice data, FileStoreFileSlice slice)
        throws BadOffset, BadLength, BadCrc, IOException {
      super(what, type, format, StringUtil.fromUtf8(data.dropFront(Crc32Md5SubImage.LENGTH)), data, slice);
    }
  }

  /**
   * Format 0x04; the tag is logged as a hardware revision.
   */
  private class BoardSpecificBinarySubImage extends TaggedCrc32SubImage {

    private static final long serialVersionUID = 4175521979749017932L;

    private static final String WHAT = "PSS board-specific binary sub-image info header";

    public BoardSpecificBinarySubImage(ImageType type, ByteArraySlice data, FileStoreFileSlice slice) throws BadOffset, BadLength, BadCrc,
    IOException {
      super(WHAT, type, ImageFormat.board_specific_bin, data, slice);
      LOG.info("%s  hwrev %s", desc(), getTag());
    }
  }

  /**
   * Format 0x09; the tag is logged as a CPU.
   */
  private class CpuSpecificBinarySubImage extends TaggedCrc32SubImage {

    private static final String WHAT = "PSS cpu-specific binary sub-image info header";

    private static final long serialVersionUID = 2786094853591734454L;

    public CpuSpecificBinarySubImage(ImageType type, ByteArraySlice data, FileStoreFileSlice slice) throws BadOffset, BadLength, BadCrc,
    IOException {
      super(WHAT, type, ImageFormat.cpu_specific_bin, data, slice);
      LOG.info("%s  cpu %s", desc(), getTag());
    }
  }

  /**
   * Format 0x0a; CRC and MD5, with the tag logged as a CPU.
   */
  private class CpuSpecificBinaryMd5SubImage extends TaggedCrc32Md5SubImage {

    private static final String WHAT = "PSS cpu-specific binary MD-5 sub-image info header";

    private static final long serialVersionUID = -3348839122170687748L;

    public CpuSpecificBinaryMd5SubImage(ImageType type, ByteArraySlice data, FileStoreFileSlice slice) throws BadOffset, BadLength, BadCrc,
    IOException {
      super(WHAT, type, ImageFormat.cpu_specific_bin_with_md5, data, slice);
      LOG.info("%s  cpu %s", desc(), getTag());
    }
  }

  /**
   * Format 0x0b; cpio.gz data, with the tag logged as a CPU.
   */
  private class CpuSpecificCpioGzSubImage extends TaggedCrc32SubImage {

    private static final String WHAT = "PSS cpu-specific cpio sub-image info header";

    private static final long serialVersionUID = 2937424804642948663L;

    public CpuSpecificCpioGzSubImage(ImageType type, ByteArraySlice data, FileStoreFileSlice slice) throws BadOffset, BadLength, BadCrc,
    IOException {
      super(WHAT, type, ImageFormat.cpu_specific_cpio_gz, data, slice);
      LOG.info("%s  cpu %s", desc(), getTag());
    }
  }

  /**
   * Format 0x06.
   */
  private class TaggedEfiSubImage extends TaggedCrc32SubImage {

    private static final long serialVersionUID = -299910434782492941L;

    private static final String WHAT = "Tagged EFI sub-image info header";

    public TaggedEfiSubImage(ImageType type, ByteArraySlice data, FileStoreFileSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
      super(WHAT, type, ImageFormat.tagged_efi, data, slice);
      LOG.info("%s  tag %s", desc(), getTag());
    }
  }

  /**
   * Format 0x07.
   */
  private class TaggedCpioXzSubImage extends TaggedCrc32SubImage {

    private static final long serialVersionUID = -1840491548396069521L;

    private static final String WHAT = "Tagged cpio.xz sub-image info header";

    public TaggedCpioXzSubImage(ImageType type, ByteArraySlice data, FileStoreFileSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
      super(WHAT, type, ImageFormat.tagged_cpio_xz, data, slice);
      LOG.info("%s  tag %s", desc(), getTag());
    }
  }

  /**
   * Format 0x08.
   */
  private class TaggedScriptSubImage extends TaggedCrc32SubImage {

    private static final long serialVersionUID = 6544032479711101851L;

    private static final String WHAT = "Tagged script sub-image info header";

    public TaggedScriptSubImage(ImageType type, ByteArraySlice data, FileStoreFileSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
      super(WHAT, type, ImageFormat.tagged_script, data, slice);
      LOG.info("%s  tag %s", desc(), getTag());
    }
  }

  /**
   * Format 0x0c.
   */
  private class TaggedBinarySubImage extends TaggedCrc32SubImage {

    private static final long serialVersionUID = 8869251205235451917L;

    private static final String WHAT = "Tagged binary sub-image info header";

    public TaggedBinarySubImage(ImageType type, ByteArraySlice data, FileStoreFileSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
      super(WHAT, type, ImageFormat.tagged_bin, data, slice);
      LOG.info("%s  tag %s", desc(), getTag());
    }
  }

  // Builds a copy of the image header that keeps only the info entries accepted by
  // isTypeAcceptableInFilteredHeader, with the header length and CRC32 recomputed.
  public byte[] getFilteredHeader() {
    // Entries are only ever dropped, so the output never exceeds the original header length; the
    // array is trimmed at the end.
    final byte[] filteredData = new byte[header.length];
    final ByteBuffer copy = ByteBuffer.wrap(filteredData);

    // Same big-endian layout that Header reads.
    copy.order(ByteOrder.BIG_ENDIAN);

    copy.putInt((int)header.magic);

    final int lengthPosition = copy.position();
    copy.putShort((short)0); // To be updated at end

    copy.putShort((short)header.version);

    final int crcPosition = copy.position();
    copy.putInt(0); // To be updated at end

    // Walks the info bytes that Header copied; each kept entry is copied whole, type and length
    // prefix included.
    for (ByteArraySlice slice = header.info; !slice.isEmpty(); ) {
      final CommsByteBuffer bb = CommsByteBuffer.wrap(slice);

      final int type = bb.getUnsignedShort();
      final int length = bb.getUnsignedShort();

      if (isTypeAcceptableInFilteredHeader(type)) {
        copy.put(slice.getBytes(), slice.getStart(), length);
      }

      slice = slice.dropFront(length);
    }

    // The written size becomes the new header length: 12 fixed bytes plus kept entries of 16 and
    // 20 bytes gives 48.
    final int length = copy.position();

    copy.putShort(lengthPosition, (short)length);

    // The CRC is taken over the whole filtered header while its CRC field is still zero, then
    // written into that field.
    final CRC32 crc = new CRC32();

    crc.update(filteredData, 0, length);
    copy.putInt(crcPosition, (int)crc.getValue());

    return Arrays.copyOf(filteredData, length);
  }

  /**
   * Keeps sub-image types 0x0002 to 0x000d plus the version, revision and id entries; later
   * sub-image types and all other metadata are left out.
   */
  private boolean isTypeAcceptableInFilteredHeader(int type) {
    switch (type) {
    case 0x0002: // recovery
    case 0x0003: // filesystem
    case 0x0004: // bootstrap
    case 0x0005: // test
    case 0x0006: // avr
    case 0x0007: // monitor
    case 0x0008: // stage1
    case 0x0009: // upgrade
    case 0x000a: // fex
    case 0x000b: // efi
    case 0x000c: // pkg
    case 0x000d: // script
    case 0x0100: // firmware version
    case 0x0101: // hardware revisions
    case 0x0102: // image id
      return true;
    default:
      return false;
    }
  }

  /**
   * A V500 revision wins when both V500 and V200 revisions are present; with neither, the type is
   * plain pss4.
   */
  private DeviceImage.DeviceImageType getPss4TypeFromHwRevisions() {
    final boolean hasV500HwRevisions = hwRevisions.stream().anyMatch(AlbenexDeviceImageFile::isV500HardwareRevision);
    final boolean hasV200HwRevisions = hwRevisions.stream().anyMatch(AlbenexDeviceImageFile::isV200HardwareRevision);
    if (hasV500HwRevisions) {
      return DeviceImage.DeviceImageType.pss4_v500;
    }
    if (hasV200HwRevisions) {
      return DeviceImage.DeviceImageType.pss4_v200;
    }
    return DeviceImage.DeviceImageType.pss4;
  }

  private static boolean isV500HardwareRevision(String hwRev) {
    return AuditDeviceType.fromHwRev(hwRev, null) == AuditDeviceType.V500;
  }

  private static boolean isV200HardwareRevision(String hwRev) {
    return AuditDeviceType.fromHwRev(hwRev, null) == AuditDeviceType.V200;
  }

  /**
   * Any smart-dock revision makes the file smart_dock; otherwise it is dock_controller.
   */
  private DeviceImage.DeviceImageType getDockPlatformTypeFromHwRevisions() {
    final boolean hasSmartDockHwRevisions = hwRevisions.stream().anyMatch(AlbenexDeviceImageFile::isSmartDockHardwareRevision);
    return hasSmartDockHwRevisions ? DeviceImage.DeviceImageType.smart_dock : DeviceImage.DeviceImageType.dock_controller;
  }

  /**
   * A revision unknown to DockType gives null and counts as not smart-dock.
   */
  private static boolean isSmartDockHardwareRevision(String hwRev) {
    final DockControllerController.DockType dockType = DockControllerController.DockType.forHwRevision(hwRev);
    return dockType != null && dockType.getFamily() == DockControllerController.DockFamily.SMART_DOCK;
  }

  /**
   * Loads a series of image files under different load modes. One try block covers them all, so
   * the first failure prints its stack trace and the remaining files are not tried.
   */
  public static void main(String[] args) {
    try {
      test("../pss4/img/build/pss4/pss4.img", DeviceImageFileLoadMode.FULL);

      test("../edgecontroller/img/build/ec-x64.img.hdr", DeviceImageFileLoadMode.HEADER_ALLOW_UNKNOWN);
      test("../edgecontroller/img/build/ec-x64.img", DeviceImageFileLoadMode.FULL_ALLOW_UNKNOWN);
      test("../edgecontroller/img/build/ec-x64.img.hdr", DeviceImageFileLoadMode.HEADER);
      test("../edgecontroller/img/build/ec-x64.img", DeviceImageFileLoadMode.FULL);
      test("../img/pss2.img", DeviceImageFileLoadMode.FULL);
      test("../img/pss2-test.img", DeviceImageFileLoadMode.FULL);
      test("../icb/img/dock-controller.img", DeviceImageFileLoadMode.FULL);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * The created object is discarded; only the parse logging and any exception matter.
   */
  private static void test(String image, DeviceImageFileLoadMode loadMode) throws IOException, InvalidImageException {
    LOG.info("Opening image %s, load mode %s", image, loadMode);
    DeviceImageFile.create(new File(image), null, loadMode);
    LOG.info("");
  }
}
