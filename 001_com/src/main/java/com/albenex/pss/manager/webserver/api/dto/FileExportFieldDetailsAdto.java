/*
 * Holds a list of export fields together with a list of field combinations, each inner list one
 * combination, stored as the constructor receives them.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

//@formatter:off

public class FileExportFieldDetailsAdto {

    public List<FileExportFieldAdto> fields;
    public List<List<FileExportFieldAdto>> fieldsUniqueCombinations;

    public FileExportFieldDetailsAdto(List<FileExportFieldAdto> fields, List<List<FileExportFieldAdto>> fieldsUniqueCombinations) {
        this.fields = fields;
        this.fieldsUniqueCombinations = fieldsUniqueCombinations;
    }

}
