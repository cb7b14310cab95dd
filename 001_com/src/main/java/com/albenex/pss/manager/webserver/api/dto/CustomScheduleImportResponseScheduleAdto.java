/*
 * Names one schedule in an import response.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class CustomScheduleImportResponseScheduleAdto {
    public String name;

    public CustomScheduleImportResponseScheduleAdto(String name) {
        this.name = name;
    }
}
