package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.DeviceEntity;

/**
 * <p>Java class for StorageConfiguration complex type. The following schema fragment specifies the expected content
 * contained within this class. <pre>
 * &lt;complexType name="StorageConfiguration">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.onvif.org/ver10/schema}DeviceEntity">
 *       &lt;sequence>
 *         &lt;element name="Data" type="{http://www.onvif.org/ver10/device/wsdl}StorageConfigurationData"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StorageConfiguration", propOrder = {
        "data"
})
public class StorageConfiguration
        extends DeviceEntity {

    // Required in the schema, but nothing here stops it staying null. In that case the Data
    // element is left out on marshalling.
    @XmlElement(name = "Data", required = true)
    protected StorageConfigurationData data;

    /**
     * Gets the value of the data property.
     *
     * @return possible object is {@link StorageConfigurationData }
     */
    public StorageConfigurationData getData() {
        // Null until set or unmarshalled, so callers must check before use.
        return data;
    }

    /**
     * Sets the value of the data property.
     *
     * @param value allowed object is {@link StorageConfigurationData }
     */
    public void setData(StorageConfigurationData value) {
        // Stores the reference as given, so later changes to the passed object show up here.
        this.data = value;
    }
}
