/*
 * Declares an empty class with no fields or methods.
 */
package com.albenex.pss.discovery.discovery;

public class Association {
}
