/*
 * Holds a rectangle as four int XML attributes: width, height, x and y. Because they are
 * attributes, their order needs no propOrder. Each is always written, since primitives cannot be
 * null; for example, a new IntRectangle marshals all four as 0.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntRectangle")
public class IntRectangle {
    /**
     * Sizes and position are stored as given. No bound is applied, so negative values pass through
     * unchanged.
     */
    @XmlAttribute(name = "width")
    protected int width;

    @XmlAttribute(name = "height")
    protected int height;

    @XmlAttribute(name = "x")
    protected int x;

    @XmlAttribute(name = "y")
    protected int y;

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        this.width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        this.height = value;
    }

    public int getX() {
        return x;
    }

    public void setX(int value) {
        this.x = value;
    }

    public int getY() {
        return y;
    }

    public void setY(int value) {
        this.y = value;
    }
}
