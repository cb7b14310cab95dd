/*
 * Reports the result of a schedule import as two lists of schedule names, deleted and edited. Both
 * lists start empty.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.ArrayList;
import java.util.List;

public class CustomScheduleImportResponseAdto {
    public List<CustomScheduleImportResponseScheduleAdto> deleted = new ArrayList<>();
    public List<CustomScheduleImportResponseScheduleAdto> edited = new ArrayList<>();
}
