/*
 * Persistent record of one storage area: a path inside a FileContainer with a category, a byte
 * limit, a priority, a cluster size and read-only, active, evacuate, upgrade and deletion flags.
 * status and validationResult are transient and never persisted. compareTo orders spaces by
 * category, then priority, then capacity; update copies editable settings from another instance
 * and records each difference in a Changes list.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.SqlTypes;

@Entity
public class FileSpace extends SerializableHibernateEntity implements Comparable<FileSpace> {
	
	private static final long serialVersionUID = -5449896252385292130L;
	
	/**
	 * Decimal megabyte: 1,000,000 bytes, not 1,048,576.
	 */
	public static final int MINIMUM_FILESPACE_SIZE_1MB = 1000000;	// 1 MB
	
	/**
	 * Not set by any constructor, so it stays 0 until setRandomId is called.
	 */
	private int                    randomId;
	private FileContainer          fileContainer;
	private String                 path;
	private FileSpaceCategory      category;
	private long                   maxBytes;
	private Integer                priority;
	private boolean                readOnly;
	private int                    clusterSize;
	private Date                   deletionTimeStamp;
	private String                 name;
	/**
	 * New spaces start active, not evacuating, and with status sOK.
	 */
	private boolean                active = true;
	private boolean                evacuate = false;
	private boolean                upgradeRequired;	
	private FileSpaceEncryptionKey encryptionKey;
	private FileSpaceStatus        status = FileSpaceStatus.sOK;
	private ValidationResult       validationResult = null;
	
	public FileSpace()
	{
	}
	
	/**
	 * clusterSize starts at 1, so getSpaceConsumedByFile returns sizes unrounded until a real
	 * cluster size is set.
	 */
	public FileSpace(String path, FileSpaceCategory category, String name, long maxBytes, Integer priority, FileContainer fileContainer)
	{
		this.path          = path;
		this.category      = category;
		this.name          = name;
		this.maxBytes      = maxBytes;
		this.priority      = priority;
		this.clusterSize   = 1;
		this.fileContainer = fileContainer;
	}
	
	/**
	 * Copies path, category, name, maxBytes, priority and the same FileContainer reference, then
	 * readOnly, active, deletionTimeStamp and clusterSize; randomId, evacuate, upgradeRequired,
	 * encryptionKey, status and validationResult keep their field defaults.
	 */
	public FileSpace(FileSpace fs)
	{
		this(fs.path, fs.category, fs.name, fs.maxBytes, fs.priority, fs.fileContainer);
		
		readOnly          = fs.readOnly;
		active            = fs.active;
		deletionTimeStamp = fs.deletionTimeStamp;
		clusterSize       = fs.clusterSize;
	}
	
	@Column(nullable = false)
	public int getRandomId()
	{
		return randomId;
	}
	
	public void setRandomId(int randomId)
	{
		this.randomId = randomId;
	}
	
	@JdbcTypeCode(SqlTypes.CLOB)
	@Column(nullable = false)
	public String getPath()
	{
		return path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	@Transient
	public String getPathDescription()
	{
		// For example container S3 with bucket "media" and path "a/b" gives "S3 media/a/b"; with
		// no container the path stands alone.
		return (fileContainer == null ? "" : fileContainer.getDescriptionPrefix()) + path;
	}
	
	@Transient
	public String getStatusDescription()
	{
		// Deleted outranks inactive, which outranks read-only, so a deleted read-only space shows
		// "(deleted)".
		if (isDeleted()) return "(deleted)";
		if (!isActive()) return "(inactive)";
		if (isReadOnly()) return "(readonly)";
		return "";
	}
	
	@Column(nullable = false)
	public FileSpaceCategory getCategory()
	{
		return category;
	}
	
	public void setCategory(FileSpaceCategory category)
	{
		this.category = category;
	}
	
	@JdbcTypeCode(SqlTypes.CLOB)
	@Column(nullable = true)
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	@NotNull
	public long getMaxBytes()
	{
		return maxBytes;
	}
	
	public void setMaxBytes(long maxBytes)
	{
		this.maxBytes = maxBytes;
	}
	
	public Integer getPriority()
	{
		return priority;
	}
	
	public void setPriority(Integer priority)
	{
		this.priority = priority;
	}
	
	public boolean isReadOnly()
	{
		return readOnly;
	}
	
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public boolean isEvacuate()
	{
		return evacuate;
	}
	public void setEvacuate(boolean evacuate)
	{
		this.evacuate = evacuate;
	}
	
	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTimeStamp()
	{
		return deletionTimeStamp;
	}
	
	public void setDeletionTimeStamp(Date deletionTimestamp)
	{
		this.deletionTimeStamp = deletionTimestamp;
	}
	
	@NotNull
	public int getClusterSize()
	{
		return clusterSize;
	}
	
	public void setClusterSize(int clusterSize)
	{
		this.clusterSize = clusterSize;
	}
	
	@NotNull
	public boolean isUpgradeRequired()
	{
		return upgradeRequired;
	}
	
	public void setUpgradeRequired(boolean upgradeRequired)
	{
		this.upgradeRequired = upgradeRequired;
	}
	
	/**
	 * A custom Hibernate user type converts the key between the entity and its column.
	 */
	@Type(FileSpaceEncryptionKey.HibernateUserType.class)
	public FileSpaceEncryptionKey getEncryptionKey()
	{
		return encryptionKey;
	}
	
	public void setEncryptionKey(FileSpaceEncryptionKey encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
	
	@Transient
	public long getSpaceConsumedByFile(long fileSize)
	{
		// A cluster size of 0 or below is treated as 1, which also keeps the modulo below from
		// dividing by zero.
		if (clusterSize <= 1)
			return fileSize;
		else
		{
			//	Round fileSize up to next cluster boundary
			fileSize += (clusterSize - 1);
			// Example with cluster size 4096: 5000 becomes 9095, 9095 % 4096 is 903, giving 8192.
			// An exact multiple such as 8192 stays 8192, and 0 stays 0.
			fileSize -= fileSize % clusterSize;
			return fileSize;
		}
	}
	
	@Transient
	public FileSpaceStatus getStatus()
	{
		return status;
	}
	public void setStatus(FileSpaceStatus status)
	{
		this.status = status;
	}
	
	@Transient
	public boolean isDeleted()
	{
		// Deletion is marked by a timestamp rather than by removing the row; clearing the
		// timestamp undeletes.
		return deletionTimeStamp != null;
	}
	
	public String toString()
	{
		// For example "CATEGORY:name:path" using the category's toString.
		return String.format("%s:%s:%s", category, name, path);
	}
	
	public boolean matches(FileSpaceCategory category, String name, boolean internal)
	{
		// Category is compared by identity and name with StringUtil.areEqual.
		return this.category == category &&	StringUtil.areEqual(this.name, name);
	}
	
	public int compareTo(FileSpace o)
	{
		if (o == null) return -1;
		
		// Enum comparison follows the declaration order of FileSpaceCategory. Different spaces
		// with the same category, priority and maxBytes compare as 0.
		int rank = ObjectUtil.compare(category, o.category);
		
		if (rank == 0)
			rank = ObjectUtil.compare(priority, o.priority);	//	smaller number = higher priority
		if (rank == 0)
			rank = Long.compare(o.maxBytes, maxBytes);			//	bigger capacity = higher priority
		
		return rank;
	}
	
	public void setValidationResult(ValidationResult validationResult)
	{
		this.validationResult = validationResult;
	}
	
	@NotNull
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "file_container_id", nullable = false)
	public FileContainer getFileContainer()
	{
		return fileContainer;
	}
	
	public void setFileContainer(FileContainer fileContainer)
	{
		this.fileContainer = fileContainer;
	}
	
	@Transient
	public ValidationResult getValidationResult()
	{
		return validationResult;
	}
	
	@Transient
	public boolean hasStandardFileSystem()
	{
		// Only the container type is consulted, not the path.
		return fileContainer.getType() == FileContainer.FileContainerType.STANDARD_FILE_SYSTEM;
	}
	
	@Transient
	public boolean isUnmanagedFileSpace()
	{
		return category.isUnmanaged();
	}
	
	/**
	 * Each editable field is compared with updated; on a difference the label, old and new values
	 * are recorded and the new value is assigned. name, category, randomId, encryptionKey and
	 * upgradeRequired are never copied, and when nothing differs no changes are recorded.
	 */
	public Changes update(FileSpace updated)
	{
		Changes changes = new Changes();
		
		if (!ObjectUtil.areEqual(getMaxBytes(), updated.getMaxBytes())) {
			changes.add("Max Size", getMaxBytes(), updated.getMaxBytes());
			setMaxBytes(updated.getMaxBytes());
		}
		
		if (!ObjectUtil.areEqual(getPriority(), updated.getPriority())) {
			changes.add("Priority", getPriority(), updated.getPriority());
			setPriority(updated.getPriority());
		}
		
		if (isReadOnly() != updated.isReadOnly()) {
			changes.add("Read-only", isReadOnly(), updated.isReadOnly());
			setReadOnly(updated.isReadOnly());
		}
		
		// Uses FileContainer.compareTo, so a change to any container field counts; only the names
		// are recorded, so an endpoint change shows the same name as old and new.
		if (getFileContainer().compareTo(updated.getFileContainer()) != 0) {
			changes.add("Container", getFileContainer().getName(), updated.getFileContainer().getName());
			setFileContainer(updated.getFileContainer());
		}
		
		if (!ObjectUtil.areEqual(getClusterSize(), updated.getClusterSize())) {
			changes.add("Cluster size", getClusterSize(), updated.getClusterSize());
			setClusterSize(updated.getClusterSize());
		}
		
		if (isActive() != updated.isActive()) {
			changes.add("Active", isActive(), updated.isActive());
			setActive(updated.isActive());
		}
		
		if (!ObjectUtil.areEqual(getPath(), updated.getPath())) {
			changes.add("Path", getPath(), updated.getPath());
			setPath(updated.getPath());
		}
		
		if (isEvacuate() != updated.isEvacuate()) {
			changes.add("Evacuate", isEvacuate(), updated.isEvacuate());
			setEvacuate(updated.isEvacuate());
		}
		
		// Compares the deleted state, not the timestamps: a different timestamp on a space that is
		// already deleted is not copied, while undeleting copies the null timestamp.
		if (isDeleted() != updated.isDeleted()) {
			changes.add("Deleted", isDeleted(), updated.isDeleted());
			setDeletionTimeStamp(updated.getDeletionTimeStamp());
		}
		
		return changes;
	}
	
	@Transient
	public boolean isValidFileCategoryAndFileContainer()
	{
		// IMPORT_TEMP spaces must live on a standard file system; every other category passes, and
		// for them the container is not read because && stops at the first false.
		if (FileSpaceCategory.IMPORT_TEMP.equals(category)
				&& !FileContainer.FileContainerType.STANDARD_FILE_SYSTEM.equals(fileContainer.getType()))
			return false;
		return true;
	}
	
}
