/*
 * Declares three requirements a handler may place on public or grid URLs.
 */
package com.albenex.pss.manager.logic.grid;

/**
 * Handler requirement declarations
 */
public enum HandlerRequirement {

    PUBLIC_URL_RELATIVE,

    PUBLIC_URL,

    GRID_URL
}
