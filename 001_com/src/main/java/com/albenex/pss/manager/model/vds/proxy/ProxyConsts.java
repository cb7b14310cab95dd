/*
 * Bit flags doubling each step: STATUS 1, HEADERS 2, EOF 4.
 */
package com.albenex.pss.manager.model.vds.proxy;

interface ProxyConsts {
    byte STATUS = (byte) 1;
    byte HEADERS = (byte) (STATUS * 2);
    byte EOF = (byte) (HEADERS * 2);
}
