/*
 * Moves a file container's settings between the stored entity and the API: the entity constructor
 * copies values out, and updateEntity writes the client's values back into an entity. For Google
 * Cloud containers the entity's single endpoint string is split into endpoint URL, project id and
 * location on the way out and rebuilt from them on the way in. The secret is never sent out; a
 * placeholder goes instead, and updateEntity leaves the stored secret untouched when that
 * placeholder comes back.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.filestore.GcpConnectionConfig;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;

//@formatter:off


public class FileContainerAdto {

    public long id;
    public String name;
    public FileContainer.FileContainerType type;
    public String properties;
    public String endpoint;
    public boolean https;
    public String bucketName;
    public String key;
    public String secret;
    public FileContainer.ObjectStorageChecksumType checksumType;

    public String projectId;    // Google cloud only
    public String location;     // Google cloud only

    protected FileContainerAdto() {

    }

    public FileContainerAdto(FileContainer fc) {

        this.id = fc.getId();
        this.name = fc.getName();
        this.type = fc.getType();
        this.properties = fc.getProperties();
        if (this.type == FileContainer.FileContainerType.OBJECT_STORE_GCP) {
            GcpConnectionConfig config = null;
            try {
                config = GcpConnectionConfig.create(fc.getEndpoint());
            } catch (IOException e) {
                // An endpoint string that cannot be parsed yields a default config instead of
                // failing the whole conversion.
                config = new GcpConnectionConfig();
            }
            this.endpoint = config.endpointUrl;
            this.projectId =config.projectId;
            this.location = config.location;
        } else {
            this.endpoint = fc.getEndpoint();
        }
        this.https = fc.isHttps();
        this.bucketName = fc.getBucketName();
        this.key = fc.getKey();
        // An empty stored secret gives an empty string; any other value is replaced by the
        // placeholder.
        this.secret = StringUtil.isEmpty(fc.getSecret()) ? "" : "-(noChange)-";
        this.checksumType = fc.getChecksumType();

    }

    public void updateEntity(FileContainer fileContainer) {
        fileContainer.setName(name);
        fileContainer.setType(type);
        fileContainer.setProperties(properties);
        fileContainer.setBucketName(bucketName);
        if (type == FileContainer.FileContainerType.OBJECT_STORE_GCP) {
            fileContainer.setEndpoint(new GcpConnectionConfig(endpoint, projectId, location).asString());
            // GCP containers always get https set to true, whatever the client sent.
            fileContainer.setHttps(true);
        } else {
            fileContainer.setEndpoint(endpoint);
            fileContainer.setHttps(https);
        }
        fileContainer.setKey(key);
        if (!StringUtil.areEqual(this.secret, "-(noChange)-")) {
            fileContainer.setSecret(secret);
        }
        fileContainer.setChecksumType(checksumType);

    }

}
