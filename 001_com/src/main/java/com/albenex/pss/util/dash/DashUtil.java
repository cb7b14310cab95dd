/*
 * Helpers for reading DASH manifests: one converts ISO-8601 duration attributes to seconds, the
 * other unmarshals a manifest from a character stream into the DashManifest object model, with
 * namespaces stripped so the unqualified binding names match.
 */
package com.albenex.pss.util.dash;

import com.albenex.pss.mediaserver.video.dash.BaseDashVideoFileSource;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.xml.bind.Unmarshaller;

import java.io.Reader;
import java.time.Duration;
import java.time.format.DateTimeParseException;

import javax.xml.stream.XMLStreamReader;

import org.eclipse.jetty.util.StringUtil;

public class DashUtil {

    /**
     * Empty or null text yields defaultValue; otherwise e.g. "PT1M30.5S" parses to 90.5 seconds,
     * and malformed text throws DateTimeParseException.
     */
    public static double parseDuration(String durationStr, double defaultValue) throws DateTimeParseException {
        if (StringUtil.isEmpty(durationStr)) {
            return defaultValue;
        }
        return Duration.parse(durationStr).toNanos() * 1e-9;
    }

    public static DashManifest.MediaPresentationDescription parseDashManifest(Reader reader) throws Exception {
        XMLStreamReader xsr = JaxbUtil.createSecureXMLInputFactory().createXMLStreamReader(reader);
        // Reads through a wrapper that drops namespaces, because the model's annotations carry no
        // namespace.
        BaseDashVideoFileSource.XMLReaderWithoutNamespace xr = new BaseDashVideoFileSource.XMLReaderWithoutNamespace(xsr);
        Unmarshaller unmarshaller = BaseDashVideoFileSource.DESERIALIZER.createUnmarshaller();
        return (DashManifest.MediaPresentationDescription) unmarshaller.unmarshal(xr);
    }
}
