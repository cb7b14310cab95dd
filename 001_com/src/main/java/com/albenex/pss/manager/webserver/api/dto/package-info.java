/**
 * Binds the classes in this package to one XML namespace, so the XML elements they produce are
 * qualified by it.
 */
@XmlSchema(namespace = "http://www.vendor.example/VMJAPI")
package com.albenex.pss.manager.webserver.api.dto;

import jakarta.xml.bind.annotation.XmlSchema;
