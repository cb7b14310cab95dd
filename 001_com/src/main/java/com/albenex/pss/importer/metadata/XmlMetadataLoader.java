/*
 * Loads XML metadata by unmarshalling the file into InterviewFileXml with schema validation, then
 * copies its name/value pairs into a new metadata scope for the resource path. tryLoadXmlFile
 * returns null on any parse or validation problem. loadMetadata then rejects the resource with
 * IllegalArgumentException, so a successful call always leaves a metadata scope behind.
 */
package com.albenex.pss.importer.metadata;

import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.metadata.xml.iview.InterviewFileXml;
import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.ValidationEvent;
import jakarta.xml.bind.ValidationEventHandler;
import jakarta.xml.bind.ValidationEventLocator;

import java.io.Reader;

import javax.xml.validation.Schema;

public class XmlMetadataLoader extends BaseMetadataLoader {

    private static final Log LOG = Log.makeLog();

    @Override
    public void loadMetadata(AssetResource resource, ImportManager importManager) throws Throwable {

        // try loading as iview XML
        Extractable extractable = tryLoadXmlFile(resource, InterviewFileXml.class);

        if (extractable != null) {
            // store all extract information
            Metadata metadata = resource.createMetadata(resource.getPath(), false);
            extractable.extractMetadata(metadata);
        }
        else {
            throw new IllegalArgumentException(String.format("No XML loader could be found to process the resource : %s", resource.getFilename()));
        }

    }

    <T extends Extractable> Extractable tryLoadXmlFile(AssetResource resource, Class<T> clazz) {
        try {

            JAXBContext context = JAXBContext.newInstance(clazz);
            Unmarshaller um = context.createUnmarshaller();
            // The schema is generated from the bound classes, so documents that do not match them
            // raise validation events instead of being unmarshalled loosely.
            Schema schema = JaxbUtil.generateSchemaFromContext(context);
            um.setSchema(schema);
            // The handler throws on errors, which aborts unmarshalling and ends in the catch
            // below.
            um.setEventHandler(new SchemaValidationEventHandler());

            try (Reader reader = getReader(resource.getPath())) {
                return (Extractable) JaxbUtil.secureUnmarshal(um, reader);
            }

        }
        catch (Exception e) {
            // simply fail return null as
            // A) Could be different schema to our own
            // B) Determination of file type incorrect
            LOG.error(e, "There was a problem parsing the XML in this file.");
        }
        // Reached only after a logged failure.
        return null;
    }

    // custom schema validation handler
    private class SchemaValidationEventHandler implements ValidationEventHandler {

        @Override
        public boolean handleEvent(ValidationEvent ve) {

            // Warnings return true so unmarshalling goes on, while errors and fatal errors stop
            // it.
            if (ve.getSeverity() == ValidationEvent.FATAL_ERROR || ve.getSeverity() == ValidationEvent.ERROR) {

                ValidationEventLocator locator = ve.getLocator();
                String errMessage = ve.getMessage();
                int colonIndex = errMessage.indexOf(':');
                // Drops the text before the first colon only when that text contains no space.
                // Example: "key:Value missing" becomes "Value missing", while "Bad value: x" is
                // kept whole.
                if (colonIndex != -1 && errMessage.lastIndexOf(' ', colonIndex) == -1) {
                    errMessage = errMessage.substring(colonIndex + 1).trim();
                }

                // Line and column come from the validation locator, so the message points at the
                // failing spot in the file.
                throw new RuntimeException(String.format("At Line %s, Column %s:%n\"%s\"", locator.getLineNumber(), locator.getColumnNumber(), errMessage));

            }
            return true;
        }
    }

}
