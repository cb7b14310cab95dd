/*
 * Builds XML parser, transformer and schema factories with DOCTYPE declarations, external
 * entities, external DTD loading and XInclude switched off, and unmarshals JAXB input through such
 * a SAX parser. Each factory method creates and configures a new instance per call, so a caller
 * can change it without affecting others; secureUnmarshal does this when it turns on namespace
 * awareness. generateSchemaFromContext compiles the schema JAXB derives from a context into a
 * Schema for validation. CaseInsensitiveEnumAdapter maps enum constants to and from their names,
 * ignoring case on input.
 */
package com.albenex.pss.util.xml;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.SchemaOutputResolver;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XML parsers and JAXB helpers that are safe against XML external entity (XXE) and entity
 * expansion attacks: no DOCTYPE, no external entities or DTDs, no XInclude.
 */
public class JaxbUtil {

    /**
     * Feature URIs of the JDK's Xerces-based parsers; with disallow-doctype set, any document that
     * contains a DOCTYPE declaration fails to parse, which keeps out inline entity declarations as
     * well.
     */
    private static final String DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";
    private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
    private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
    private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    /**
     * StAX factory with DTD support and external entities off; an implementation that does not
     * know either property throws IllegalArgumentException from setProperty, and nothing here
     * catches it.
     */
    public static XMLInputFactory createSecureXMLInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    /**
     * Any feature the installed SAX implementation rejects aborts with IllegalStateException, so a
     * factory with only some of these settings applied is never returned.
     */
    public static SAXParserFactory createSecureSAXParserFactory() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature(DISALLOW_DOCTYPE, true);
            factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
            factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
            factory.setFeature(LOAD_EXTERNAL_DTD, false);
            factory.setXIncludeAware(false);
            return factory;
        } catch (ParserConfigurationException | SAXException e) {
            throw new IllegalStateException("Cannot configure a secure SAX parser", e);
        }
    }

    /**
     * Same settings as the SAX factory plus unexpanded entity references;
     * DocumentBuilderFactory.setFeature throws only ParserConfigurationException, so only that is
     * caught.
     */
    public static DocumentBuilderFactory createSecureDocumentBuilderFactory() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature(DISALLOW_DOCTYPE, true);
            factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
            factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
            factory.setFeature(LOAD_EXTERNAL_DTD, false);
            factory.setXIncludeAware(false);
            // Entity references stay in the tree as EntityReference nodes instead of being
            // replaced by their text.
            factory.setExpandEntityReferences(false);
            return factory;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("Cannot configure a secure document builder", e);
        }
    }

    public static TransformerFactory createSecureTransformerFactory() {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory;
    }

    /**
     * The XML schema of the context's classes, for validating what is unmarshalled with them.
     */
    public static Schema generateSchemaFromContext(JAXBContext context) throws JAXBException, SAXException {
        // Filled by the resolver in the order JAXB asks for outputs, one DOMResult per generated
        // schema document.
        final List<DOMResult> results = new ArrayList<>();
        try {
            context.generateSchema(new SchemaOutputResolver() {
                @Override
                public Result createOutput(String namespaceUri, String suggestedFileName) {
                    DOMResult result = new DOMResult();
                    // The suggested file name becomes the system id that JAXB uses when one
                    // generated schema imports another; the DOMSource built below carries the same
                    // id.
                    result.setSystemId(suggestedFileName);
                    results.add(result);
                    return result;
                }
            });
        } catch (IOException e) {
            // Wrapped so callers deal only with JAXB and SAX exceptions.
            throw new JAXBException("Cannot generate the schema", e);
        }
        Source[] sources = new Source[results.size()];
        for (int i = 0; i < sources.length; i++) {
            // Once generateSchema has returned, getNode holds the document that JAXB wrote into
            // this result.
            sources[i] = new DOMSource(results.get(i).getNode(), results.get(i).getSystemId());
        }
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "file");
        // Compiles all documents into one Schema; an invalid document or an import that cannot be
        // resolved surfaces as SAXException.
        return schemaFactory.newSchema(sources);
    }

    public static Object secureUnmarshal(Unmarshaller unmarshaller, String xml) throws JAXBException, SAXException, ParserConfigurationException {
        return secureUnmarshal(unmarshaller, new StringReader(xml));
    }

    /**
     * Unmarshals through a secure SAX parser, so that the document can't reach files or hosts.
     */
    public static Object secureUnmarshal(Unmarshaller unmarshaller, Reader reader) throws JAXBException, SAXException, ParserConfigurationException {
        SAXParserFactory factory = createSecureSAXParserFactory();
        // JAXB matches elements by namespace and local name, so without namespace awareness
        // namespaced elements would not be recognized.
        factory.setNamespaceAware(true);
        XMLReader xmlReader = factory.newSAXParser().getXMLReader();
        // The unmarshaller reads through the given XMLReader instead of creating its own parser;
        // the Reader is not closed here and stays owned by the caller.
        return unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(reader)));
    }

    /**
     * Reads an enum constant by its name in any case, and writes its name.
     */
    public static class CaseInsensitiveEnumAdapter<E extends Enum<E>> extends XmlAdapter<String, E> {

        private final Class<E> enumType;

        /**
         * With no no-argument constructor, JAXB cannot create this adapter itself; it needs a
         * subclass that passes the enum class, or an instance registered with setAdapter.
         */
        public CaseInsensitiveEnumAdapter(Class<E> enumType) {
            this.enumType = enumType;
        }

        @Override
        public E unmarshal(String value) {
            // Null or blank text gives null, so an empty element leaves the property unset.
            if (value == null || value.isBlank()) {
                return null;
            }
            // Constants are scanned in declaration order against the trimmed text, so " high "
            // yields HIGH, and if two names differ only in case the first one declared wins.
            for (E e : enumType.getEnumConstants()) {
                if (e.name().equalsIgnoreCase(value.trim())) {
                    return e;
                }
            }
            // The message shows the value untrimmed and lists constants by toString, which an enum
            // may override to differ from name.
            throw new IllegalArgumentException("'" + value + "' is not one of " + java.util.Arrays.toString(enumType.getEnumConstants()));
        }

        @Override
        public String marshal(E value) {
            // Writes name(), so output uses the declared case: reading "high" and writing it back
            // gives "HIGH".
            return value == null ? null : value.name();
        }
    }
}
