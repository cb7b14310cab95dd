/*
 * Holds a theme's style values as strings: the page, text, anchor, dark and light background
 * entries, the navigation states and the in-incident header. The class is Serializable with an
 * explicit serial version. Equality compares every style field by value.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

public class ThemeStyleAdto implements Serializable {
    /**
     * Declared explicitly, so the serial form does not depend on a value the runtime would
     * otherwise compute from the class shape.
     */
    private static final long serialVersionUID = 1L;

    public String pageBg;
    public String textFg;
    public String anchorFg;
    public String darkBg;
    public String lightBg;
    public String navFg;
    public String navActiveFg;
    public String navBg;
    public String navActiveBg;
    public String navHoverBg;
    public String inIncidentHeaderBg;



    /**
     * Equal only for exactly the same class with all eleven strings matching under
     * StringUtil.areEqual; the comparison stops at the first mismatch.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)return true;
        if (obj == null)return false;
        if (getClass() != obj.getClass())return false;

        ThemeStyleAdto other = (ThemeStyleAdto) obj;
        return StringUtil.areEqual(pageBg, other.pageBg) &&
               StringUtil.areEqual(textFg, other.textFg) &&
               StringUtil.areEqual(anchorFg, other.anchorFg) &&
               StringUtil.areEqual(darkBg, other.darkBg) &&
               StringUtil.areEqual(lightBg, other.lightBg) &&
               StringUtil.areEqual(navFg, other.navFg) &&
               StringUtil.areEqual(navActiveFg, other.navActiveFg) &&
               StringUtil.areEqual(navBg, other.navBg) &&
               StringUtil.areEqual(navActiveBg, other.navActiveBg) &&
               StringUtil.areEqual(navHoverBg, other.navHoverBg) &&
               StringUtil.areEqual(inIncidentHeaderBg, other.inIncidentHeaderBg);
    }


}
