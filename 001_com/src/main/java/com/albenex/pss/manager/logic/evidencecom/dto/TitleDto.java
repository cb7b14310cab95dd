/*
 * Wraps a title string; PermissionsDto holds one.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class TitleDto { /*"title": {*/

    public String title;
}
