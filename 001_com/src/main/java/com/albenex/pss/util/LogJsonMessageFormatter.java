package com.albenex.pss.util;

import com.albenex.pss.util.json.adapters.DateToIsoTimeTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * Formats each log record as one line of JSON (its exposed fields: level, logger, thread, date in
 * ISO-8601 UTC, source, message and stackTrace), for log collectors.
 */
public class LogJsonMessageFormatter extends AbstractLogMessageFormatter
{
    private static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .disableHtmlEscaping()
            .registerTypeAdapter(Date.class, new DateToIsoTimeTypeAdapter())
            .create();

    @Override
    String performFormat(LogRecordMessage record)
    {
        // Exactly one JSON object per line, which keeps line-based collectors in step.
        return GSON.toJson(record) + LogRecordMessage.LINE_SEPARATOR;
    }
}
