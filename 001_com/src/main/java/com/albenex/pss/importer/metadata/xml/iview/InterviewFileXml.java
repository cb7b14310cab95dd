/*
 * JAXB root mapping for the file element. It binds the name and source attributes plus the
 * checksum, metadata and audit children, but extractMetadata copies out only the metadata pairs.
 */
package com.albenex.pss.importer.metadata.xml.iview;

import com.albenex.pss.importer.metadata.Extractable;
import com.albenex.pss.importer.metadata.Metadata;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "file")
public class InterviewFileXml implements Extractable {

    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "source")
    protected String source;

    @XmlElement(name = "checksum")
    public ChecksumXml checksum;

    @XmlElement(name = "metadata")
    public MetadataListXml metadata;

    @XmlElement(name = "audit")
    public AuditListXml audit;

    @Override
    public void extractMetadata(Metadata metadata) {
        // Each pair value is trimmed, and a missing value is stored as an empty string.
        this.metadata.pairs.forEach(
                pair -> metadata.put(pair.name, pair.value != null ? pair.value.trim() : "")
        );
    }

}
