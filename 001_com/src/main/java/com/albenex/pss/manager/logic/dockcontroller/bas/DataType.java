/*
 * Lists the three data kinds, User, Profile and Jar, used to tag file and hash records.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

public enum DataType {
    User, Profile, Jar
}
