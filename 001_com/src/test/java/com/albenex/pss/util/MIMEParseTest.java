/*
 * Tests the content-type rule for JSON bodies. A type is accepted if it matches application/json
 * with charset UTF-8, or bare application/json, with the strict third argument set.
 */
package com.albenex.pss.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The content type rule of JsonRequestParser: application/json, optionally with charset UTF-8.
 */
class MIMEParseTest {

    /**
     * The charset form is tried first and the bare form second, and a match with either accepts
     * the type. The case and quotes in the second assertion show that type names and charset
     * values are compared loosely.
     */
    private static boolean acceptedAsJson(String contentType) {
        return MIMEParse.mimeTypesMatch("application/json;charset=UTF-8", contentType, true)
                || MIMEParse.mimeTypesMatch("application/json", contentType, true);
    }

    @Test
    void jsonWithOrWithoutUtf8IsAccepted() {
        assertTrue(acceptedAsJson("application/json"));
        assertTrue(acceptedAsJson("Application/JSON; charset=\"utf-8\""));
        assertFalse(acceptedAsJson("application/json; charset=ISO-8859-1"));
        assertFalse(acceptedAsJson("text/json"));
        assertFalse(acceptedAsJson(null));
        // With the third argument false, a foreign charset no longer blocks a match with bare
        // application/json, though the strict check rejected the same type.
        assertTrue(MIMEParse.mimeTypesMatch("application/json", "application/json; charset=ISO-8859-1", false));
    }
}
