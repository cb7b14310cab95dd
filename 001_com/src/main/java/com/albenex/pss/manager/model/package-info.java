/**
 * Sets the XML namespace used when JAXB binds this package's types.
 */
@XmlSchema(namespace = "http://www.albenex.com/VMJAPI")
package com.albenex.pss.manager.model;

import jakarta.xml.bind.annotation.XmlSchema;
