package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The input policy block of a device's settings; the server sends none of its options, so it
 * carries no fields.
 */
public class InputPolicyAdto {
}
