/*
 * Exposes this class as a reflection Type token through TYPE.
 */
package com.albenex.pss.manager.metadata;

import java.lang.reflect.Type;

public class IntPreservedObject {

    public static final Type TYPE = IntPreservedObject.class;
}
