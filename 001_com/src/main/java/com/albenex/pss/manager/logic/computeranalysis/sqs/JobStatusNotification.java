package com.albenex.pss.manager.logic.computeranalysis.sqs;

/**
 * A transcoding job's state change, as the transcoder publishes it to the notification queue.
 */
public class JobStatusNotification {

    public enum JobState {
        PROGRESSING(false),
        COMPLETED(true),
        /**
         * WARNING is not terminal: the job goes on after it.
         */
        WARNING(false),
        ERROR(true);

        private final boolean terminalState;

        JobState(boolean terminalState) {
            this.terminalState = terminalState;
        }

        /**
         * True for the states after which the job changes no more.
         */
        public boolean isTerminalState() {
            return terminalState;
        }
    }

    /**
     * Filled from the notification JSON by Gson; there are no setters.
     */
    private String jobId;
    private String pipelineId;
    private JobState state;
    private String errorCode;
    private String messageDetails;

    public String getJobId() {
        return jobId;
    }

    public JobState getState() {
        return state;
    }

    @Override
    public String toString() {
        // errorCode and details appear only when set.
        return "JobStatusNotification[jobId=" + jobId + ", pipelineId=" + pipelineId + ", state=" + state
            + (errorCode != null ? ", errorCode=" + errorCode : "")
            + (messageDetails != null ? ", details=" + messageDetails : "") + "]";
    }
}
