/*
 * Base for a parsed device image: it records the file's name, load mode and length, and holds the
 * metadata (id, version, type, hardware revisions, capabilities) that subclasses fill in while
 * their constructors parse the file. The static create methods pick the subclass from an explicit
 * DeviceImageType or, failing that, from the file name's extension, and build it over a locked
 * file store file. Byte ranges of the image are handed out as DeviceImageFileSlice values, which
 * hold only offsets. They become streams or locked slices when the locked file is passed back in.
 */
package com.albenex.pss.manager.model.deviceImages;

import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFileSlice;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceImage.DeviceImageType;

import jakarta.persistence.Transient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class DeviceImageFile {
	/**
	 * Immutable absolute byte range within an image's file. It holds no file handle, so read and
	 * realise need the locked file passed in to reach the bytes.
	 */
	public static class DeviceImageFileSlice {
		public final DeviceImageFile image;
		public final long offset;
		public final long length;
		
		public DeviceImageFileSlice(DeviceImageFile image, long offset, long length) {
			this.image = image;
			this.offset = offset;
			this.length = length;
		}
		
		public InputStream read(LockedFileStoreFile file) throws FileStoreUnavailableException, IOException {
			return file.readSlice(offset, length);
		}
		
		public LockedFileStoreFileSlice realise(LockedFileStoreFile file) throws FileStoreLockException {
			return file.lockedSlice(offset, length);
		}
		
		/**
		 * Drops the first offset bytes and keeps the rest: slicing (offset 100, length 50) by 20
		 * gives (120, 30). An offset equal to the length is allowed and yields an empty slice; a
		 * negative or larger one throws.
		 */
		public DeviceImageFileSlice slice(long offset) {
			if (offset<0 || offset>length)
				throw new IllegalArgumentException("Cannot slice "+offset+" bytes into "+length+" byte slice");
			return new DeviceImageFileSlice(image, this.offset+offset, length-offset);
		}
	}
	
	protected final String fileName;
	protected final DeviceImageFileLoadMode loadMode;
	protected final long fileLength;
	/**
	 * Spans bytes 0 to fileLength; returned by getFile() and by subclasses that expose the whole
	 * file as a sub-image.
	 */
	protected final DeviceImageFileSlice wholeFile;
	protected final Set<String> hwRevisions=new HashSet<>();
	/**
	 * id, version and fileType stay null until the subclass constructor sets them; matchId and
	 * getAuditLogDescription handle the null cases.
	 */
	protected String id;
	protected String version;
	private long databaseId;
	protected DeviceImageType fileType;
	protected Set<String> capabilities=new HashSet<>();
	protected Set<String> requiredCapabilities=new HashSet<>();
	
	/**
	 * Package-private, so instances come from create or the subclasses in this package. The length
	 * is read once here, so wholeFile reflects the file's size at construction.
	 */
	DeviceImageFile(FileStoreFile file, String fileName, DeviceImageFileLoadMode loadMode) throws IOException {
		this.fileName=fileName;
		this.loadMode=loadMode;
		this.fileLength=file.getLength();
		wholeFile=new DeviceImageFileSlice(this, 0, fileLength);
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Returns false while no id has been parsed, even when the argument is also null.
	 */
	public boolean matchId(String id) {
		return this.id!=null && this.id.equals(id);
	}
	
	public String getVersion() {
		return version;
	}
	
	@Transient
	public String getBareSoftwareVersion() {
		return DeviceImage.getBareSoftwareVersion(version);
	}
	
	public DeviceImageType getFileType() {
		return fileType;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}
	
	/**
	 * Prefers the version and falls back to the hardware revision only when exactly one is known:
	 * name fw.bin with hw set {A} and no version gives "fw.bin, hw: A".
	 */
	public String getAuditLogDescription() {
		if (version!=null) return fileName+", version: "+version;
		if (hwRevisions.size()==1) return fileName+", hw: "+hwRevisions.iterator().next();
		return fileName+", unknown version";
	}
	
	/**
	 * Returns a sorted, unmodifiable copy, so callers cannot change hwRevisions through it; the
	 * capability getters below return the live sets instead.
	 */
	public List<String> getHwRevisions() {
		return hwRevisions.stream().sorted().collect(Collectors.toUnmodifiableList());
	}
	
	public Set<String> getCapabilities() {
		return capabilities;
	}
	
	public Set<String> getRequiredCapabilities() {
		return requiredCapabilities;
	}
	
	/**
	 * Convenience form with no tag; each subclass decides what a null tag means.
	 */
	public final DeviceImageFileSlice getFile(String subimgId) {
		return getFile(subimgId, null);
	}
	
	public abstract DeviceImageFileSlice getFile(String subimgId, String subimgTag);
	public abstract Set<ImageType> getSubimgTypes();
	
	public DeviceImageFileSlice getFile() {
		return wholeFile;
	}
	
	/**
	 * Treats the file as untyped and fully loaded, so the subclass is chosen from the file name
	 * alone.
	 */
	public static DeviceImageFile create(File file) throws IOException, InvalidImageException {
		return create(LockedFileStoreFile.createLocal(file), file.getName(), null, DeviceImageFileLoadMode.FULL);
	}
	
	public static DeviceImageFile create(File file, DeviceImageType type, DeviceImageFileLoadMode loadMode)
				throws IOException, InvalidImageException {
		return create(LockedFileStoreFile.createLocal(file), file.getName(), type, loadMode);
	}
	
	public static DeviceImageFile create(LockedFileStoreFile file, String fileName, DeviceImageType type)
				throws IOException, InvalidImageException {
		return create(file, fileName, type, DeviceImageFileLoadMode.FULL);
	}
	
	/**
	 * An explicit type overrides the file name. Without a type, ".apk" is matched
	 * case-insensitively. Anything not recognised as APK or WG falls through to the Albenex format.
	 */
	private static DeviceImageFile create(LockedFileStoreFile file, String fileName, DeviceImageType type, DeviceImageFileLoadMode loadMode)
				throws IOException, InvalidImageException {
		if (type==DeviceImageType.apk || (type==null && fileName.toLowerCase(Locale.ROOT).endsWith(".apk")))
			return new ApkDeviceImageFile(file, fileName, loadMode);
		else if (isWGDeviceImage(fileName, type))
			return new WGDeviceImageFile(file, fileName, loadMode, type);
		else
			return new AlbenexDeviceImageFile(file, fileName, loadMode);
	}
	
	/**
	 * An explicit type decides on its own, whatever the extension; any type other than these five
	 * sends the file to the Albenex format. Only without a type is the lower-cased name's
	 * extension checked.
	 */
	private static boolean isWGDeviceImage(String fileName, DeviceImageType type) {
		if (type != null) {
			return type == DeviceImageType.m500
					|| type == DeviceImageType.m500e
					|| type == DeviceImageType.v700
			        || type == DeviceImageType.svx
			        || type == DeviceImageType.lte;
		}
		String lowerFileName = fileName.toLowerCase(Locale.ROOT);
		return lowerFileName.endsWith(".tar.gz")
		        || lowerFileName.endsWith(".tar.gz.signed")
		        || lowerFileName.endsWith(".bin");
	}
}
