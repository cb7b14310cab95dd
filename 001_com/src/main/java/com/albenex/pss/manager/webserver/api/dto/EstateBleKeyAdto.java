/*
 * Holds a single BLE key string with no logic of its own.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class EstateBleKeyAdto {
    public String key;
}
