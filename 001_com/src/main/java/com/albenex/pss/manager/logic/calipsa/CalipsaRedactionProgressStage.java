package com.albenex.pss.manager.logic.calipsa;

public enum CalipsaRedactionProgressStage {
    // Composition Phase:
    // - Create Composition: 0-25%
    // - Download on pipe: 25-50%
    CREATE_COMPOSITION,
    COMPOSITION_DOWNLOAD_PIPE,
    // Redaction Phase:
    // - QUEUED_FOR_ANALYSIS: 50-55%
    // - REDACTION_PROCESSING: 55-90%
    // - REDACTION_POST_PROCESSING: 90-100%
    QUEUED_FOR_ANALYSIS,
    REDACTION_PROCESSING,
    REDACTION_POST_PROCESSING,
    // Rendering Phase:
    // - QUEUED_FOR_RENDERING: 0-5%
    // - RENDERING_VIDEO: 5-33%
    // - DOWNLOADING_RENDERED_VIDEO: 33-66%
    // - DOWNLOADED_RENDERED_PIPE: 66-100%
    QUEUED_FOR_RENDERING,
    RENDERING_VIDEO,
    DOWNLOADING_RENDERED_VIDEO,
    DOWNLOADED_RENDERED_PIPE;

    /**
     * Maps progress within a stage (0-100) to progress across its phase; rendering stages restart
     * at 0, so they share no scale with composition and redaction.
     */
    public int getOverallProgress(int stageProgress) {
        return switch (this) {
            case CREATE_COMPOSITION -> getNewProgressValue(stageProgress, 0, 25);
            case COMPOSITION_DOWNLOAD_PIPE -> getNewProgressValue(stageProgress, 25, 50);
            case QUEUED_FOR_ANALYSIS -> getNewProgressValue(stageProgress, 50, 55);
            case REDACTION_PROCESSING -> getNewProgressValue(stageProgress, 55, 90);
            case REDACTION_POST_PROCESSING -> getNewProgressValue(stageProgress, 90, 100);
            case QUEUED_FOR_RENDERING -> getNewProgressValue(stageProgress, 0, 5);
            case RENDERING_VIDEO -> getNewProgressValue(stageProgress, 5, 33);
            case DOWNLOADING_RENDERED_VIDEO -> getNewProgressValue(stageProgress, 33, 66);
            case DOWNLOADED_RENDERED_PIPE -> getNewProgressValue(stageProgress, 66, 100);
        };
    }

    /**
     * Transform the old value from [0-100] to a new range [newMin-newMax]
     * Note: (oldValue * (newMax - newMin) / 100) + newMin
     * <p>
     * Example: translate 88% progress into range [55-90], so new value will be 85%
     * - 85 = 88 * (90 - 55) / 100 + 55 (integer division)
     */
    private int getNewProgressValue(int oldValue, int newMin, int newMax) {
        // Integer division truncates, e.g. 50% in [0,5] gives 50*5/100+0 = 2, and 100% always
        // gives newMax.
        return (oldValue * (newMax - newMin) / 100) + newMin;
    }
}
