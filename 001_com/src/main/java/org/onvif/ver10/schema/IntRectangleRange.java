/*
 * Holds four integer ranges, one each for a rectangle's x, y, width and height, and binds them to
 * XML through JAXB field access with plain setters.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntRectangleRange", propOrder = {"xRange", "yRange", "widthRange", "heightRange"})
public class IntRectangleRange {
    @XmlElement(name = "HeightRange")
    protected IntRange heightRange;

    @XmlElement(name = "WidthRange")
    protected IntRange widthRange;

    @XmlElement(name = "XRange")
    protected IntRange xRange;

    @XmlElement(name = "YRange")
    protected IntRange yRange;

    public void setHeightRange(IntRange value) {
        this.heightRange = value;
    }

    public void setWidthRange(IntRange value) {
        this.widthRange = value;
    }

    public void setXRange(IntRange value) {
        this.xRange = value;
    }

    public void setYRange(IntRange value) {
        this.yRange = value;
    }
}
