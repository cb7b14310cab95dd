/*
 * Base type holding a package-private nullable Long named ref.
 */
package com.albenex.pss.manager.metadata;

public class ReferenceableMetadata {
  Long ref;
}
