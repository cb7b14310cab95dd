/*
 * Holds one file filter of an import profile as a JAXB-bound bean, with each public field read
 * from and written to an XML element of the same name. The two nested adapters let the enum-typed
 * fields be read from XML regardless of letter case. Unset settings stay null, and equals compares
 * two filters field by field.
 */
package com.albenex.pss.importer.profile;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@XmlRootElement
public class FileFilterAdto implements Serializable {

    private static final long serialVersionUID = 7735633408116622650L;

    @XmlElement
    public String pattern;

    @XmlElement
    public String excludePattern;

    /**
     * The type is parsed through PssFileTypeAdapter below, so the XML value need not match the
     * enum constant's case.
     */
    @XmlElement
    @XmlJavaTypeAdapter(PssFileTypeAdapter.class)
    public PssFileType type;

    @XmlElement
    public String sidecarPattern;

    @XmlElement
    public Map<String, String> keyMap;

    /**
     * The list is written as a wrapper element named after the field, mandatory, holding one
     * property element per entry.
     */
    @XmlElementWrapper
    @XmlElement(name = "property")
    public List<String> mandatory;

    @XmlElement
    public String forceExtension;

    /**
     * forceProbe is boxed, so null means the filter does not set it, which is distinct from false.
     */
    @XmlElement
    public Boolean forceProbe;

    @XmlElement
    @XmlJavaTypeAdapter(StreamDispositionAdapter.class)
    public MediaFileConversionInfo.StreamDisposition forceAudioStreamDisposition;

    @XmlElement
    @XmlJavaTypeAdapter(StreamDispositionAdapter.class)
    public MediaFileConversionInfo.StreamDisposition forceVideoStreamDisposition;

    /**
     * JAXB creates adapters by reflection, so each needs a public no-argument constructor that
     * hands the enum class to the shared case-insensitive adapter.
     */
    private static class PssFileTypeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<PssFileType> {

        public PssFileTypeAdapter() {
            super(PssFileType.class);
        }
    }

    private static class StreamDispositionAdapter
            extends JaxbUtil.CaseInsensitiveEnumAdapter<MediaFileConversionInfo.StreamDisposition> {

        public StreamDispositionAdapter() {
            super(MediaFileConversionInfo.StreamDisposition.class);
        }
    }

    /**
     * JAXB builds the object with this constructor and then fills the fields from XML.
     */
    public FileFilterAdto() {
    }

    /**
     * Only pattern, type and sidecar pattern are set here; every other field stays null.
     */
    public FileFilterAdto(String pattern,
                          PssFileType type,
                          String sidecarPattern) {
        this.pattern = pattern;
        this.type = type;
        this.sidecarPattern = sidecarPattern;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FileFilterAdto other = (FileFilterAdto) obj;
        // Enums are compared by identity, strings through StringUtil and the remaining reference
        // fields through ObjectUtil.
        return type == other.type
                && StringUtil.areEqual(pattern, other.pattern)
                && StringUtil.areEqual(sidecarPattern, other.sidecarPattern)
                && ObjectUtil.areEqual(keyMap, other.keyMap)
                && ObjectUtil.areEqual(mandatory, other.mandatory)
                && ObjectUtil.areEqual(forceExtension, other.forceExtension)
                && ObjectUtil.areEqual(forceProbe, other.forceProbe)
                && forceAudioStreamDisposition == other.forceAudioStreamDisposition
                && forceVideoStreamDisposition == other.forceVideoStreamDisposition;
    }

}
