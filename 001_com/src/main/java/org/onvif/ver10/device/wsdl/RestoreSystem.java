/*
 * Binds the RestoreSystem request element. The backupFiles list receives one BackupFile per
 * BackupFiles child, in the order the children appear.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.BackupFile;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"backupFiles"})
@XmlRootElement(name = "RestoreSystem")
public class RestoreSystem {
    @XmlElement(name = "BackupFiles")
    protected List<BackupFile> backupFiles;
}
