/*
 * Copies the name, description and example of one file export field into a plain object for the
 * API.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.export.FileExport;

public class FileExportFieldAdto {

    public String name;
    public String description;
    public String example;

    public FileExportFieldAdto(FileExport.FileExportField field) {
        this.name = field.getName();
        this.description = field.getDescription();
        this.example = field.getExample();
    }

}
