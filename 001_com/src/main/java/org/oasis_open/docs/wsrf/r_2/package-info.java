/**
 * Puts the JAXB types of this package in one XML namespace by default.
 */
@XmlSchema(namespace = "http://docs.oasis-open.org/wsrf/r-2")
package org.oasis_open.docs.wsrf.r_2;

import jakarta.xml.bind.annotation.XmlSchema;
