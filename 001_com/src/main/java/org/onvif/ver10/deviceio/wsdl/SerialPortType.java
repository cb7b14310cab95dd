/*
 * Lists the serial line kinds: RS-232, half- and full-duplex RS-422 and RS-485, plus a generic
 * kind. XmlEnumValue ties each one to its XML token.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SerialPortType")
@XmlEnum
public enum SerialPortType {
    @XmlEnumValue("RS232")
    RS_232("RS232"),
    @XmlEnumValue("RS422HalfDuplex")
    RS_422_HALF_DUPLEX("RS422HalfDuplex"),
    @XmlEnumValue("RS422FullDuplex")
    RS_422_FULL_DUPLEX("RS422FullDuplex"),
    @XmlEnumValue("RS485HalfDuplex")
    RS_485_HALF_DUPLEX("RS485HalfDuplex"),
    @XmlEnumValue("RS485FullDuplex")
    RS_485_FULL_DUPLEX("RS485FullDuplex"),
    @XmlEnumValue("Generic")
    GENERIC("Generic");

    /**
     * Keeps the token so value() returns the same text JAXB writes; for example,
     * RS_422_HALF_DUPLEX gives RS422HalfDuplex.
     */
    private final String value;

    SerialPortType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
