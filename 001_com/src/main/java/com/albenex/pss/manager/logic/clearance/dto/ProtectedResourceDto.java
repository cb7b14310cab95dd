/*
 * Mirrors one stored resource of an evidence item as exchanged in JSON, and Gson reads each field
 * from its camelCase key or the capitalized alternate. It holds the storage uri and its expiry,
 * the decrypted size, and the IV, key and algorithm of its encryption. It also holds upload
 * details, name and parent link, media type and time span, and a checksum with the name of its
 * algorithm.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ProtectedResourceDto {
    @SerializedName(value = "resourceId", alternate = "ResourceId")
    public String resourceId;
    @SerializedName(value = "evidenceId", alternate = "EvidenceId")
    public String evidenceId;
    @SerializedName(value = "concurrencyId", alternate = "ConcurrencyId")
    public String concurrencyId;
    @SerializedName(value = "uri", alternate = "Uri")
    public String uri;
    /**
     * Size after decryption, kept as a boxed Long so a missing value stays null instead of 0.
     */
    @SerializedName(value = "decryptedLengthInBytes", alternate = "DecryptedLengthInBytes")
    public Long decryptedLengthInBytes;
    @SerializedName(value = "encryptionIV", alternate = "EncryptionIV")
    public String encryptionIV;
    @SerializedName(value = "encryptionKey", alternate = "EncryptionKey")
    public String encryptionKey;
    @SerializedName(value = "encryptionAlgorithm", alternate = "EncryptionAlgorithm")
    public String encryptionAlgorithm;
    /**
     * The uri and this expiry are only stored side by side; nothing in this class compares them.
     */
    @SerializedName(value = "uriExpiry", alternate = "UriExpiry")
    public Date uriExpiry;
    @SerializedName(value = "uploadedBy", alternate = "UploadedBy")
    public PrincipalDto uploadedBy;
    @SerializedName(value = "uploadedTimeUtc", alternate = "UploadedTimeUtc")
    public Date uploadedTimeUtc;
    @SerializedName(value = "name", alternate = "Name")
    public String name;
    @SerializedName(value = "createdName", alternate = "CreatedName")
    public String createdName;
    @SerializedName(value = "parent", alternate = "Parent")
    public String parent;
    @SerializedName(value = "thumbnail", alternate = "Thumbnail")
    public String thumbnail;
    @SerializedName(value = "timeOffset", alternate = "TimeOffset")
    public String timeOffset;
    @SerializedName(value = "mimeType", alternate = "MimeType")
    public String mimeType;
    @SerializedName(value = "startTimeUtc", alternate = "StartTimeUtc")
    public Date startTimeUtc;
    @SerializedName(value = "endTimeUtc", alternate = "EndTimeUtc")
    public Date endTimeUtc;
    /**
     * The algorithm is a plain string here, whereas CompleteResourceChecksumDto uses the
     * ChecksumAlgorithm enum, so whatever text arrives is kept and written back unchanged.
     */
    @SerializedName(value = "checksumAlgorithm", alternate = "ChecksumAlgorithm")
    public String checksumAlgorithm;
    @SerializedName(value = "checksum", alternate = "Checksum")
    public String checksum;
    @SerializedName(value = "state", alternate = "State")
    public String state;
    /**
     * Uses the same field name as the thumbprint in CreateResourceDto.
     */
    @SerializedName(value = "uploadCertificateThumbprint", alternate = "UploadCertificateThumbprint")
    public String uploadCertificateThumbprint;
    @SerializedName(value = "issuedAt", alternate = "IssuedAt")
    public Date issuedAt;
    @SerializedName(value = "sequenceName", alternate = "SequenceName")
    public String sequenceName;
}
