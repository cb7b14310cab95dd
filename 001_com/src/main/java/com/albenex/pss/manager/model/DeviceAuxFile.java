/*
 * Persists one auxiliary file held for a device, with the table allowing one row per device and
 * name, and plugs it into file-space storage through DeviceFile. The constructor fixes the device,
 * name and modification time, and setFileSpaceAllocation later records where the stored copy lives
 * and how big it is. The contentOkay flag is the single source for both completion queries, and
 * setFileSpaceObjectComplete raises it. The category, object type and non-directory layout are
 * fixed, and no deletion info is given.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

@Entity
@Table(uniqueConstraints=@UniqueConstraint(columnNames={"device_id", "name"}))
public class DeviceAuxFile extends HibernateEntity
        implements DeviceFile {

  private Device device;
  private String name;
  private FileSpace fileSpace;
  private Long size;
  // Backs isContentOkay, isFileSpaceObjectComplete and hasCompletedDownload, and starts false for
  // a new file.
  private boolean contentOkay;
  private Date downloadTimeStamp;
  private Date lastModifiedTimeStamp;
  private Date deletionTimeStamp;

  // For Hibernate
  protected DeviceAuxFile() {
  }

  public DeviceAuxFile(Device device, String fileName, Date lastModifiedTime) {
    this.device = device;
    this.name = fileName;
    // A null time becomes the current time, because the mapped getter is @NotNull and validation
    // would otherwise reject the row.
    this.lastModifiedTimeStamp = lastModifiedTime == null ? new Date() : lastModifiedTime;
  }

  @Override
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "device_id", nullable = false)
  public Device getDevice() {
    return device;
  }

  protected void setDevice(Device device) {
    this.device = device;
  }

  @Override
  @NotNull
  @Column(length = 255)
  public String getName() {
    return name;
  }

  protected void setName(String name) {
    this.name = name;
  }

  @Override
  @Transient
  public String getIntermediateDirName() {
    // Two letters derived from the file name hash
    int hashCode = name.hashCode();
    // The low four bits and the next four bits of the hash each become a letter from 'a' to 'p',
    // giving 256 possible directories even for negative hashes. For the name "a" (hash 97, 0x61)
    // the result is "bg". A null name throws NullPointerException.
    char[] c = {(char) ('a' + (hashCode & 0x0F)), (char) ('a' + ((hashCode >> 4) & 0x0F))};
    return new String(c);
  }

  // Nullable because a file has no space until setFileSpaceAllocation runs.
  @Override
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "file_space_id", nullable = true)
  public FileSpace getFileSpace() {
    return fileSpace;
  }

  protected void setFileSpace(FileSpace fileSpace) {
    this.fileSpace = fileSpace;
  }

  @Override
  public Long getSize() {
    return size;
  }

  protected void setSize(Long size) {
    this.size = size;
  }

  public boolean isContentOkay() {
    return contentOkay;
  }

  public void setContentOkay(boolean contentOkay) {
    this.contentOkay = contentOkay;
  }

  @Override
  @Transient
  public boolean isFileSpaceObjectComplete() {
    return this.contentOkay;
  }

  @Override
  @Transient
  public boolean hasCompletedDownload() {
    return this.contentOkay;
  }

  // Marked @Transient so the mapping does not treat it as a property; it only raises contentOkay,
  // while setContentOkay can also clear the flag.
  @Override
  @Transient
  public void setFileSpaceObjectComplete() {
    this.contentOkay = true;
  }

  @Temporal(TemporalType.TIMESTAMP)
  public Date getDownloadTimeStamp() {
    return downloadTimeStamp;
  }

  @Override
  public void setDownloadTimeStamp(Date downloadTimeStamp) {
    this.downloadTimeStamp = downloadTimeStamp;
  }

  // Protected, so the value is mapped and validated but is not reachable outside the package or
  // subclasses.
  @Temporal(TemporalType.TIMESTAMP)
  @NotNull
  protected Date getLastModifiedTimeStamp() {
    return this.lastModifiedTimeStamp;
  }

  protected void setLastModifiedTimeStamp(Date lastModifiedTimeStamp) {
    this.lastModifiedTimeStamp = lastModifiedTimeStamp;
  }

  @Override
  @Transient
  public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
    this.fileSpace = fileSpace;
    this.size = size;
  }

  @Override
  @Temporal(TemporalType.TIMESTAMP)
  public Date getDeletionTimeStamp() {
    return deletionTimeStamp;
  }

  @Override
  public void setDeletionTimeStamp(Date deletionTimeStamp) {
    this.deletionTimeStamp = deletionTimeStamp;
  }

  @Override
  @Transient
  public DeviceFileDeletionInfo getDeletionInfo() {
    // Callers of getDeletionInfo must handle null for auxiliary files.
    return null;
  }

  @Override
  @Transient
  public Filesystem.FileSpaceCategory getFileSpaceCategory() {
    return Filesystem.FileSpaceCategory.FOOTAGE;
  }

  @Override
  @Transient
  public boolean isStoredAsDirectory() {
    return false;
  }

  @Override
  @Transient
  public FileSpaceObjectType getFileSpaceObjectType() {
    return FileSpaceObjectType.DEVICE_AUX_FILE;
  }
}
