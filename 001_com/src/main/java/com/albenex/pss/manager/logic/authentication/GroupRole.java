/*
 * Pairs a group's id with its name as public fields.
 */
package com.albenex.pss.manager.logic.authentication;

public class GroupRole {
    public String id;
    public String name;
}
