/*
 * Describes one asset file by name, size and digest list, copied from an AssetFile. Value equality
 * and hashing cover all three fields, so instances can be compared or used as map keys.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AssetFile;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AssetFileMetadata {
  private String name;
  private long size;
  private List<FileDigestMetadata> digests;

  protected AssetFileMetadata() {
  }

  public AssetFileMetadata(AssetFile assetFile) {
    this.name = assetFile.getName();
    this.size = assetFile.getSize();
    // A null digest list stays null rather than becoming empty. A file with a null list and one
    // with an empty list therefore compare unequal.
    this.digests = assetFile.getDigests() == null ? null: assetFile.getDigests().stream().map(FileDigestMetadata::new).collect(Collectors.toList());
  }

  public String getName() { return name; }
  public long getSize() { return size; }
  public List<FileDigestMetadata> getDigests() { return digests; }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AssetFileMetadata that = (AssetFileMetadata) o;

    return new EqualsBuilder()
            .append(size, that.size)
            .append(name, that.name)
            .append(digests, that.digests)
            .isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal objects get equal hash codes.
    // The list's hash depends on the hashCode of each FileDigestMetadata.
    return new HashCodeBuilder(17, 37)
            .append(name)
            .append(size)
            .append(digests)
            .toHashCode();
  }
}
