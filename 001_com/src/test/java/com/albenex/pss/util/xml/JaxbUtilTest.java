/*
 * Tests JaxbUtil's unmarshalling helpers on a small profile document. One test reads a valid
 * document against a schema generated from the JAXB context, with the mode read
 * case-insensitively, and expects an undeclared element to be refused. The other expects a
 * document that declares an external entity to be refused twice: once by secureUnmarshal and once
 * by a DocumentBuilder from createSecureDocumentBuilderFactory.
 */
package com.albenex.pss.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JaxbUtilTest {

    public enum Mode {
        COPY, MOVE
    }

    /**
     * JAXB creates adapters named in XmlJavaTypeAdapter by class, so this subclass needs a public
     * no-argument constructor that fixes the enum type.
     */
    public static class ModeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<Mode> {
        public ModeAdapter() {
            super(Mode.class);
        }
    }

    @XmlRootElement(name = "profile")
    public static class Profile {
        @XmlElement
        public String name;
        @XmlElement
        @XmlJavaTypeAdapter(ModeAdapter.class)
        public Mode mode;
    }

    private static Unmarshaller unmarshaller() throws Exception {
        JAXBContext context = JAXBContext.newInstance(Profile.class);
        Unmarshaller um = context.createUnmarshaller();
        // With the generated schema set, the unmarshaller validates against Profile's own mapping,
        // so an element outside it, such as colour, fails instead of being ignored.
        um.setSchema(JaxbUtil.generateSchemaFromContext(context));
        return um;
    }

    @Test
    void unmarshalsAgainstTheGeneratedSchemaWithCaseInsensitiveEnums() throws Exception {
        // The lower-case "move" only becomes Mode.MOVE through ModeAdapter, which checks the
        // case-insensitive lookup.
        Profile p = (Profile) JaxbUtil.secureUnmarshal(unmarshaller(), "<profile><name>Cams</name><mode>move</mode></profile>");
        assertEquals("Cams", p.name);
        assertEquals(Mode.MOVE, p.mode);
        assertThrows(Exception.class, () -> JaxbUtil.secureUnmarshal(unmarshaller(), "<profile><colour>red</colour></profile>"));
    }

    @Test
    void refusesDocumentTypeDeclarationsAndExternalEntities(@TempDir File dir) throws Exception {
        File secret = new File(dir, "secret.txt");
        Files.writeString(secret.toPath(), "top secret");
        // The DOCTYPE declares entity s as the temp file's URI, and name refers to it, so reading
        // the name would pull in the file's text.
        String xxe = "<?xml version=\"1.0\"?><!DOCTYPE profile [<!ENTITY s SYSTEM \"" + secret.toURI() + "\">]>"
                + "<profile><name>&s;</name></profile>";
        // Only a thrown exception is checked here; the test does not look at what would have been
        // read.
        assertThrows(Exception.class, () -> JaxbUtil.secureUnmarshal(unmarshaller(), xxe));
        assertThrows(Exception.class, () -> JaxbUtil.createSecureDocumentBuilderFactory().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(xxe))));
    }
}
