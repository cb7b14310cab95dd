package com.albenex.pss.manager.export;

//used to track convert and copy times for metrics
public enum ExportTaskType {
    OTHER,
    COPY,
    FFMPEG
}
